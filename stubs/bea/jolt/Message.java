// Stand-in for BEA Jolt's bea.jolt.Message (Tuxedo client API): the typed field buffer of a service call.
package bea.jolt;

public interface Message {
	void clear();
	void addByte(String name, byte value);
	void addShort(String name, short value);
	void addInt(String name, int value);
	void addFloat(String name, float value);
	void addDouble(String name, double value);
	void addString(String name, String value);
	void addBytes(String name, byte[] bytes, int length);
	void setByte(String name, byte value);
	void setShort(String name, short value);
	void setInt(String name, int value);
	void setFloat(String name, float value);
	void setDouble(String name, double value);
	void setString(String name, String value);
	void setBytes(String name, byte[] bytes, int length);
	void setByteItem(String name, int index, byte value);
	void setShortItem(String name, int index, short value);
	void setIntItem(String name, int index, int value);
	void setFloatItem(String name, int index, float value);
	void setDoubleItem(String name, int index, double value);
	void setStringItem(String name, int index, String value);
	void setBytesItem(String name, int index, byte[] bytes, int length);
	int getOccurrenceCount(String name);
	byte getByteDef(String name, byte def);
	short getShortDef(String name, short def);
	int getIntDef(String name, int def);
	float getFloatDef(String name, float def);
	double getDoubleDef(String name, double def);
	String getStringDef(String name, String def);
	byte[] getBytesDef(String name, byte[] def);
	byte getByteItemDef(String name, int index, byte def);
	short getShortItemDef(String name, int index, short def);
	int getIntItemDef(String name, int index, int def);
	float getFloatItemDef(String name, int index, float def);
	double getDoubleItemDef(String name, int index, double def);
	String getStringItemDef(String name, int index, String def);
	byte[] getBytesItemDef(String name, int index, byte[] def);
	void delete(String name);
	void deleteItem(String name, int index);
}
