/*
 * Element subtype tagged StructType.Topic, with a string-to-string listener map.
 */
package acti.data.struct;

import java.util.HashMap;

public class Topic extends Element
{
	public HashMap<String, String> listenerList;
	
	public Topic()
	{
		structType = StructType.Topic;
	}
}
