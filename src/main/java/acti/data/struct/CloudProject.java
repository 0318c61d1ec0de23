/*
 * Element subtype that adds no fields or behaviour of its own.
 */
package acti.data.struct;

public class CloudProject extends Element{

	public CloudProject() {
	}

}
