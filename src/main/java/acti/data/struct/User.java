/*
 * Element subtype tagged StructType.User, with a domain string.
 */
package acti.data.struct;

public class User extends Element
{
	public String strDomain;

	public User()
	{
		structType = StructType.User;
	}
}
