/*
 * Extends Event with a bookmark's name, description, start and end time strings, creator fields,
 * and float top, bottom, left, right and timeToPiexl values.
 */
package acti.data.struct;

public class Bookmark extends Event{
	public String name;
	public String description;
	public String uid;
	
	public float top;
	public float bottom;
	public float left;
	public float right;
	public float timeToPiexl;
	public String bookmarkstarttime;
	public String bookmarkendtime;
	public String createdatetime;
	public String creator;
	public String creator_src;
	
	public Bookmark(){
		 
	}
}
