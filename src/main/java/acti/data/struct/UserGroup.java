/*
 * Element subtype tagged StructType.UserGroup, with a type string.
 */
package acti.data.struct;

public class UserGroup extends Element
{
	public String strType;

	public UserGroup()
	{
		structType = StructType.UserGroup;
	}
}
