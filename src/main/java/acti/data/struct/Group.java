/*
 * Checkable, serializable list group with an id, a title, a struct type and child rows. The
 * constructor maps the struct type to a type number string: Device gives "2", ExtendedDevice or
 * Item gives "3", POS gives "4", and any other type leaves it null. The copy constructor builds a
 * new ListChild for each child from its id, name and checked state, so toggling the children of a
 * copy leaves the source unchanged.
 */
package acti.data.struct;

import java.io.Serializable;
import java.util.ArrayList;

public class Group implements Serializable{
	private boolean isChecked, isItem;
	private String id;
	private String title;
	private String typeNumber;
	private Element.StructType structType;
	private ArrayList<ListChild> children;
	
	public Group(String id, String title, Element.StructType type){
		this.id=id;
		this.title=title;
		this.structType = type;
		
		// Children start empty and the group starts unchecked; isItem stays false until setIsItem
		// is called.
		children = new ArrayList<ListChild>();
		isChecked = false;	
		
		if(structType == Element.StructType.Device){
			typeNumber = "2";
		}else if(structType == Element.StructType.ExtendedDevice || structType == Element.StructType.Item){
			typeNumber = "3";
		}else if(structType == Element.StructType.POS){
			typeNumber = "4";
		}
	}
	
	public Group(Group group){
		id = group.id;
		title = group.title;
		structType = group.structType;
		typeNumber = group.typeNumber;
		setChecked(group.isChecked);
		setIsItem(group.isItem);
		
		children = new ArrayList<ListChild>();
		if(group.children != null){
			for( int i=0; i<group.children.size(); i++ ){
				ListChild copychild = group.getChildItem(i);
				ListChild newchild = new ListChild(copychild.getUserid(), copychild.getName());
				newchild.setChecked(copychild.getChecked());
				addChildrenItem(newchild);
			}
		}
			
	}
	
	public void setChecked(boolean ischecked) {
		isChecked = ischecked;
	}
	
	public void toggle(){
		isChecked = !isChecked;
	}
	
	public boolean getChecked() {
		return isChecked;
	}
	
	public String getId(){
		return id;
	}
	
	public String getTitle(){
		return title;
	}	
	
	public String getTypeNumber(){
		return typeNumber;
	}
	
	public Element.StructType getStructType(){
		return structType;
	}
	
	public void addChildrenItem(ListChild item){
		children.add(item);
	}

	public int getChildrenCount(){
		return children.size();
	}

	/**
	 * Throws IndexOutOfBoundsException for an index outside 0 to getChildrenCount() - 1.
	 */
	public ListChild getChildItem(int index){
		return children.get(index);
	}
	
	public void setIsItem( boolean isitem ){
		isItem = isitem;
	}
	
	public boolean getIsItem(){
		return isItem;
	}
}
