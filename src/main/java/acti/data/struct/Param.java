/*
 * Plain record of a type, an id and an action, all strings.
 */
package acti.data.struct;

public class Param {
	public String type;
	public String id;
	public String action;
}
