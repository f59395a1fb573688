// Stand-in for the ACM architecture library's mellano.acmarch.boh.api.BusinessOrgHierarchy (another product, not served).
// init reads the hierarchy from the given table (columns BE_ID, PARENT_BE_ID, BE_NAME; the root has a null or own parent).
package mellano.acmarch.boh.api;

import mellano.acmarch.exceptions.ACMException;
import mellano.acmarch.exceptions.ArchException;
import mellano.acmarch.exceptions.ArchValidateException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BusinessOrgHierarchy
{
	private static BusinessOrgHierarchy instance;

	private final Map<Integer, BusinessEntity> entities = new LinkedHashMap<Integer, BusinessEntity>();
	private BusinessEntity root;

	public static synchronized void init(Connection con, String tableName) throws ArchException
	{
		if (tableName == null || !tableName.matches("[A-Za-z0-9_.]+"))
			throw new ArchValidateException("illegal BOH table name: " + tableName);
		BusinessOrgHierarchy boh = new BusinessOrgHierarchy();
		try {
			Statement st = con.createStatement();
			try {
				ResultSet rs = st.executeQuery("select BE_ID, PARENT_BE_ID, BE_NAME from " + tableName);
				while (rs.next()) {
					int id = rs.getInt(1);
					int parent = rs.getInt(2);
					if (rs.wasNull())
						parent = id;
					BusinessEntity be = new BusinessEntity(id, parent, rs.getString(3));
					boh.entities.put(Integer.valueOf(id), be);
					if (parent == id)
						boh.root = be;
				}
			} finally {
				st.close();
			}
		} catch (java.sql.SQLException e) {
			throw new ArchException("cannot read BOH table " + tableName, e);
		}
		if (boh.root == null)
			throw new ArchValidateException("BOH table " + tableName + " has no root");
		instance = boh;
	}

	public static synchronized BusinessOrgHierarchy getInstance() throws ArchException
	{
		if (instance == null)
			throw new ArchException("BOH not initialized");
		return instance;
	}

	public BusinessEntity getRoot()
	{
		return root;
	}

	/** The entity and all below it, or null when no entity has this id. */
	public BusinessEntity[] getSubTree(int id) throws ArchValidateException
	{
		if (id < 0)
			throw new ArchValidateException("illegal BE id: " + id);
		BusinessEntity be = entities.get(Integer.valueOf(id));
		if (be == null)
			return null;
		List<BusinessEntity> out = new ArrayList<BusinessEntity>();
		out.add(be);
		for (int i = 0; i < out.size(); i++)
			for (BusinessEntity c : entities.values())
				if (c.getParentId() == out.get(i).getId() && c != root)
					out.add(c);
		return out.toArray(new BusinessEntity[out.size()]);
	}

	/** The entity first, the root last. */
	public BusinessEntity[] getPathToRoot(int id) throws ACMException
	{
		List<BusinessEntity> out = new ArrayList<BusinessEntity>();
		BusinessEntity be = entities.get(Integer.valueOf(id));
		while (be != null) {
			if (out.contains(be))
				throw new ACMException("cycle in BOH at BE " + id);
			out.add(be);
			be = be == root ? null : entities.get(Integer.valueOf(be.getParentId()));
		}
		if (out.isEmpty() || out.get(out.size() - 1) != root)
			throw new ACMException("BE " + id + " has no path to the root");
		return out.toArray(new BusinessEntity[out.size()]);
	}
}
