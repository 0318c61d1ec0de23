/*
 * Parses a user-group list XML stream into UserGroup objects, sorts them by name and stores the
 * list in DataManager. parse runs the SAX handler, which creates a group at each UserGroup start
 * tag, fills in its name and type from the text of Name and Type, and appends it when the group
 * closes.
 */
package acti.tool.parser;

import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.data.struct.UserGroup;
import acti.tool.sort.Sort;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 解析 UserGroupLise <br>
 * <br>UserGroupList 會有所有 UserGroup 的資訊, 會儲存於 DataManager 內
 * <ol>
 * <li>	UserGroup  : UserGroup
 * </ol>
 *
 */
public class UserGroupListParser
{
	/**
	 * Returns false on any exception. DataManager then keeps its previous list, because
	 * setUserGroupList is reached only after a successful parse and sort.
	 */
	public boolean parse(InputStream is)
	{
		try
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			disableFeature(factory, "http://xml.org/sax/features/external-general-entities");
			disableFeature(factory, "http://xml.org/sax/features/external-parameter-entities");
			disableFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
			SAXParser parser = factory.newSAXParser();
			parser.parse(is, new UserGroupListHandler());
			// The sort runs over the inclusive range from 0 to the last index.
			Sort.ElementSortByName(mUserGroupList, 0, mUserGroupList.size()-1);
			DataManager.getInstance().setUserGroupList(mUserGroupList);
		} catch (Exception e)
		{
			return false;
		}
		return true;
	}

	private static void disableFeature(SAXParserFactory factory, String feature) throws ParserConfigurationException
	{
		try
		{
			factory.setFeature(feature, false);
		} catch (SAXException e)
		{
			// feature not known to this parser implementation
		}
	}

	/**
	 * Recreated by each startDocument, so one parser instance holds only the groups from the most
	 * recent stream.
	 */
	ArrayList<Element> mUserGroupList;

	private class UserGroupListHandler extends DefaultHandler
	{
		private String preTag;
		private String value;
		private UserGroup userGroup;

		@Override
		public void startDocument() throws SAXException
		{
			super.startDocument();
			mUserGroupList = new ArrayList<Element>();
		}

		@Override
		public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException
		{
			super.startElement(uri, localName, name, attributes);
			preTag = localName;
			// value is reset at every start tag and gathers each text chunk until the next one, so
			// Name and Type get their full text even when it arrives in several pieces.
			value = "";

			if (localName.equals("UserGroup"))
			{
				userGroup = new UserGroup();
				userGroup.setId(attributes.getValue("id"));
				userGroup.setUID(attributes.getValue("uid"));
			}
		}

		@Override
		public void endElement(String uri, String localName, String name) throws SAXException
		{
			super.endElement(uri, localName, name);
			if (localName.equals("Name"))
			{
				userGroup.setName(value);
			}else if(localName.equals("Type"))
			{
				userGroup.strType = value;
			}else if(localName.equals("UserGroup"))
			{
				mUserGroupList.add(userGroup);
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException
		{
			super.characters(ch, start, length);
			if (preTag != null)
			{
				String tempValue = new String(ch, start, length);
				value += tempValue;
			}
		}
	}
}
