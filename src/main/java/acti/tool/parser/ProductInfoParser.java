/*
 * Parses an XML product description and publishes the result to DataManager. parse runs a SAX
 * parser from newParserFactory with ProductInfoHandler. startDocument creates a fresh ProductInfo,
 * the handler tracks the current element in preTag, and text inside a Product element becomes the
 * product value. productInfo is passed to DataManager.setProductInfo only after a successful
 * parse; on any exception parse logs, prints the stack trace and returns false without publishing.
 */
package acti.tool.parser;

import acti.com.util.ActiLog;
import acti.data.struct.DataManager;
import acti.data.struct.ProductInfo;

import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ProductInfoParser {

	private ProductInfo productInfo;

	public boolean parse(InputStream inputStream)
	{
		try
		{
			ActiLog.getInstance().log("Start ProductInfoParser");
			SAXParserFactory spf = newParserFactory();  
            SAXParser sp = spf.newSAXParser();  
            sp.parse(inputStream, new ProductInfoHandler());  
            // Reached only when the whole document parsed, so DataManager never receives a
            // half-filled ProductInfo from this call.
            DataManager.getInstance().setProductInfo(productInfo);  
            ActiLog.getInstance().log("End ProductInfoParser");
            return true;
		}
		catch(Exception e )
		{

            ActiLog.getInstance().log("ProductInfoParser Error");
            e.printStackTrace();
			return false;
		}
	}

	/**
	 * Disables external entity and external DTD loading and enables secure processing, skipping
	 * any feature the implementation does not support.
	 */
	private static SAXParserFactory newParserFactory() {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		String[] disabled = {
				"http://xml.org/sax/features/external-general-entities",
				"http://xml.org/sax/features/external-parameter-entities",
				"http://apache.org/xml/features/nonvalidating/load-external-dtd"};
		for (String feature : disabled) {
			try {
				spf.setFeature(feature, false);
			} catch (Exception e) {
				// feature not available on this platform
			}
		}
		try {
			spf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		} catch (Exception e) {
			// feature not available on this platform
		}
		return spf;
	}

	private class ProductInfoHandler extends DefaultHandler {
		private String preTag;  
	    //Called when reading the XML document begins
	    @Override  
	    public void startDocument() throws SAXException {  
	    	super.startDocument();  
        	productInfo = new ProductInfo();
        }

        //Called at the start to read element
        @Override 
        public void startElement(String uri, String qName, String localName,
        		Attributes attributes) throws SAXException {
        	super.startElement(uri, qName, localName, attributes);
        	// preTag takes the second argument, which SAX supplies as the element's local name.
        	preTag = qName;
        }   

        //Called when reading to the end element
        @Override  
        public void endElement(String uri, String localName, String qName)  
                throws SAXException {  
        	super.endElement(uri, localName, qName);  
        	// Clearing preTag at every end tag means text after a nested element closes, before
        	// its parent closes, is ignored.
        	preTag = null;
        }  

        //Called when reading XML content 
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			super.characters(ch, start, length);  
            if (preTag != null)
            {
            	String value = new String(ch, start, length);
            	// Each characters call for a Product element sets the product to that chunk, so
            	// the stored value is the last chunk SAX delivered for it.
            	if (preTag.equals("Product"))
            	{
            		productInfo.setProduct(value);
            	}
            }  
		}
	};
}
