package acti.tool.quickaction;

/**
 * One button of a QuickAction: id, icon and background resources (-1 for none) and its state.
 */
public class ActionItem {
	private int actionId;
	private int icon;
	private int background = -1;
	private String title;
	private boolean sticky;
	private boolean enabled = true;
	private boolean activated;

	public ActionItem(int actionId, int icon) {
		this.actionId = actionId;
		this.icon = icon;
	}

	public ActionItem(int actionId, int icon, int background) {
		this(actionId, icon);
		this.background = background;
	}

	public int getActionId() {
		return actionId;
	}

	public int getIcon() {
		return icon;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public int getBackground() {
		return background;
	}

	public void setBackground(int background) {
		this.background = background;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * A sticky item leaves the popup open when tapped.
	 */
	public boolean isSticky() {
		return sticky;
	}

	public void setSticky(boolean sticky) {
		this.sticky = sticky;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setActivated(boolean activated) {
		this.activated = activated;
	}
}
