/*
 * Element subtype whose only behavior is to tag its structType as StructType.Mobile.
 */
package acti.data.struct;

public class Mobile extends Element{
		
		public Mobile(){
			this.structType = StructType.Mobile;
		}
}
