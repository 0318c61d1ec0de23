/*
 * Parses a user list XML stream into User objects, sorts them by name and stores the list in
 * DataManager. The SAX handler creates a user at each User start tag, sets its name and domain
 * from the text of child elements, and appends it at the end tag, filling in a missing domain from
 * the user id.
 */
package acti.tool.parser;

import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.data.struct.User;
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
 * 解析 UserList <br>
 * <br>UserList 會有所有 User 的資訊, 會儲存於 DataManager 內
 * <ol>
 * <li>	User  : User 資訊 
 * </ol>
 *
 */
public class UserListParser {
	
	/**
	 * Text of the element now open. It is reset to null at each start tag and appended to by
	 * characters, so it holds the element's full text even when that is split across calls, or
	 * null when the element has no text.
	 */
	private String value;
	
	/**
	 * 使用 SAX parser 解析 input file, 並依相關資訊儲存在 DataManager 內
	 * @param is : File Inputstream
	 * @return true :if finish parse <br> false : other case
	 */
	public boolean parse(InputStream is)
	{
		// On any exception the stack trace is printed and false is returned, leaving DataManager's
		// user list unchanged.
		try 
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			disableFeature(factory, "http://xml.org/sax/features/external-general-entities");
			disableFeature(factory, "http://xml.org/sax/features/external-parameter-entities");
			disableFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
			SAXParser parser = factory.newSAXParser();
			
			parser.parse(is, new UserListHandler());
			Sort.ElementSortByName(mUserList, 0, mUserList.size()-1);
			DataManager.getInstance().setUserList(mUserList);
		} catch (Exception e) { 
			e.printStackTrace();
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

	ArrayList<Element> mUserList;

	private class UserListHandler extends DefaultHandler {
		
		private String preTag;
		private User user;
		
		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
			mUserList = new ArrayList<Element>();
		}
		
		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, name, attributes);
			// preTag is cleared at every end tag, so whitespace between elements is not collected
			// into value.
			preTag = localName;
			value = null;
			
			if(localName.equals("User"))
			{
				user = new User();
				user.setId(attributes.getValue("id"));
				user.setUID(attributes.getValue("uid"));
				user.strDomain = attributes.getValue("domainid");
			}
		}

		@Override
		public void endElement(String uri, String localName, String name)
				throws SAXException {
			super.endElement(uri, localName, name);

			if (localName.equals("User")) 
			{
				// A Domain child element overrides the domainid attribute, and the id is used when
				// both are missing or empty. For example, a User with id admin, no domainid and an
				// empty Domain element ends with strDomain admin, because value stays null for the
				// empty element.
				if(user.strDomain==null || user.strDomain.equals(""))
					user.strDomain = user.getId();
				mUserList.add(user);
			}else if(localName.equals("Domain"))
			{
				user.strDomain = value;
			}else if(localName.equals("Name"))
			{
				user.setName(value);
			}
			preTag = null;
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			super.characters(ch, start, length);
			if(preTag != null)
			{
				String tempValue = new String(ch, start, length);
				if(value == null)
					value = tempValue;
				else
					value+=tempValue;
			}
		}
	}
}
