package acti.data.struct;

public class WebController extends Element
{
	private String sequence;
	private String url;

	public WebController()
	{
		structType = StructType.WebController;
	}

	public void setSequence(String sequence)
	{
		this.sequence = sequence;
	}

	public String getSequence()
	{
		return this.sequence;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	/**
	 * Null until the view config gives a URL.
	 */
	public String getUrl()
	{
		return this.url;
	}
}
