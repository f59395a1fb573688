/*
 * Table model over a vector of row vectors. It stores the passed vectors by reference, and
 * insertRow and deleteRow change that data and fire the matching one-row events.
 */
package mellano.uamsimpl.client.ejb.admin;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

class WTableModel extends AbstractTableModel
{
	protected Vector columnNames;
	protected Vector data;

	WTableModel(Vector rows, Vector colNames)
	{
		data = rows;
		columnNames = colNames;
	}
	public int getColumnCount()  { return columnNames.size();  }
	public int getRowCount()  { return data.size();  }
	public String getColumnName(int col) { return (String)columnNames.elementAt(col) ; }
	public Object getValueAt(int row, int col)
	{
		Vector rows = (Vector)data.elementAt(row);
		return rows.elementAt(col);
	}

	void insertRow(Vector row)
	{
		int index = data.size();
		data.addElement(row);
		fireTableRowsInserted(index, index);
	}
	void deleteRow(int index)
	{
		data.removeElementAt(index);
		fireTableRowsDeleted(index, index);

	}
	Object getRow(int index)
	{
		return data.elementAt(index);
	}
	/**
	 * Returns the index of the first row whose first cell has the same class and string form as
	 * key, or -1 if none does; rows [a,1],[b,2] with key "b" give 1.
	 */
	int getRowIndex(Object key)
	{
		int indx = -1;
		
		for (int i=0; i<data.size(); i++) {
			Vector vec 		= (Vector)data.elementAt(i);
			Object temp		= vec.firstElement();
			if (temp.getClass() == key.getClass()) {
				if (key.toString().equals(temp.toString())) {
					indx = i;
					break;
				}
			}
		}
		return indx;
	}
}
