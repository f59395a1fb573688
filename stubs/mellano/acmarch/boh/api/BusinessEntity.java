// Stand-in for the ACM architecture library's mellano.acmarch.boh.api.BusinessEntity (another product, not served):
// one node of the Business Org Hierarchy.
package mellano.acmarch.boh.api;

public class BusinessEntity implements java.io.Serializable
{
	private final int id;
	private final int parentId;
	private final String name;

	public BusinessEntity(int id, int parentId, String name)
	{
		this.id = id;
		this.parentId = parentId;
		this.name = name;
	}

	public int getId() { return id; }
	public int getParentId() { return parentId; }
	public String getName() { return name; }
}
