/*
 * Plain string record of a message: source, id, IO port, state, type and item.
 */
package acti.data.struct;

public class MessageEvent {
		public String src;
		public String id;
		public String active;
		public String io;
		public String port;
		public String type;
		public String itemid;
}
