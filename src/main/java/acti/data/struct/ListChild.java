/*
 * Serializable, checkable list row holding a user id and a name; it starts unchecked, and toggle
 * flips the flag. Group's copy constructor rebuilds rows from these getters.
 */
package acti.data.struct;

import java.io.Serializable;

public class ListChild implements Serializable{
	private String userid;
	private String name;
	private boolean isChecked;
	
	public ListChild(String id, String childname){
		this.userid = id;
		this.name = childname;
		this.isChecked = false;
	}
	
	public void setChecked(boolean checked){
		this.isChecked = checked;
	}
	public void toggle(){
		this.isChecked = !isChecked;
	}
	public boolean getChecked(){
		return this.isChecked;
	}
	
	public String getUserid(){
		return this.userid;
	}
	
	public String getName(){
		return this.name;
	}
}
