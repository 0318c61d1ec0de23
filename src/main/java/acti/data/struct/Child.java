/*
 * Pairs an Element with its sequence, filter, default display mode and default stream id through
 * plain setters and getters. Nothing is validated or created here, so every getter returns null
 * until its setter has run.
 */
package acti.data.struct;

public class Child {
	private Element element;
	private String sequence;
	private Filter filter;
	private DisplayMode defaultDisplayMode;
	/**
	 * Kept as a string, with no check against any stream the element has.
	 */
	private String defaultStreamId;
	
	//#####################
	//   Element
	//#####################
	public void setElement(Element element){
		this.element = element;
	}
	
	public Element getElement(){
		return element;
	}
	
	//#####################
	//   Sequence
	//#####################
	public void setSequence(String sequence){
		this.sequence = sequence;
	}
	
	public String getSequence(){
		return sequence;
	}
	
	//#####################
	//   Filter
	//#####################
	public void setFilter(Filter filter){
		this.filter = filter;
	}
	
	public Filter getFilter(){
		return filter;
	}
	
	//#####################
	//   DefaultDisplayMode
	//#####################
	public void setDefaultDisplayMode(DisplayMode defaultDisplayMode){
		this.defaultDisplayMode = defaultDisplayMode;
	}
	
	public  DisplayMode getDefaultDisplayMode(){
		return defaultDisplayMode;
	}
	
	//#####################
	//   Default StreamId
	//#####################
	public void setDefaultStreamId(String defaultStreamId){
		this.defaultStreamId = defaultStreamId;
	}
	
	public String getDefaultStreamId(){
		return defaultStreamId;
	}
}
