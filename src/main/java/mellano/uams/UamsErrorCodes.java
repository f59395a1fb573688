/*
 * Defines the numeric error codes carried by UAMS exceptions, and each constant's value is the
 * same as the digits in its name. The leading digits give the category named in the group
 * comments. Six-digit codes use one leading digit and seven-digit codes use two, so 100001
 * (initialization) and 1000001 (database access) belong to different groups. The values are the
 * keys of the map that UamsErrorCodeResource.init builds from the error code XML, where getMsg and
 * getDescription turn a code into text. A code with no entry, or with empty text, falls back to
 * the entry stored under 1.
 */
package mellano.uams;

/**
 * The class representing error codes returned by UAMS
 * 
 */
public class UamsErrorCodes
{
	/* Exception error codes */
	public static final int	EC_000000 = 0;

	/**
	 * Value 1 is the key that getMsg and getDescription look up when a code has no usable entry.
	 * For code 42 with no entry, they return "1: ", then the message stored under 1, a space, and
	 * "42". getDescription also uses the message, not the description, of entry 1.
	 */
	public static final int	EC_000001 = 1;

	/* Initialization exceptions (1XXXXX) */
	public static final int	EC_100001 = 100001;

	/**
	 * Initialization codes run from 100001 to 100037 in steps of one. For example, getMsg(100002)
	 * returns "100002: " followed by the message text of the XML error element whose first child
	 * holds 100002.
	 */
	public static final int	EC_100002 = 100002;

	public static final int	EC_100003 = 100003;

	public static final int	EC_100004 = 100004;

	public static final int	EC_100005 = 100005;

	public static final int	EC_100006 = 100006;

	public static final int	EC_100007 = 100007;

	public static final int	EC_100008 = 100008;

	public static final int	EC_100009 = 100009;

	public static final int	EC_100010 = 100010;

	public static final int	EC_100011 = 100011;

	public static final int	EC_100012 = 100012;

	public static final int	EC_100013 = 100013;

	public static final int	EC_100014 = 100014;

	public static final int	EC_100015 = 100015;

	public static final int	EC_100016 = 100016;

	public static final int	EC_100017 = 100017;

	public static final int	EC_100018 = 100018;

	public static final int	EC_100019 = 100019;

	public static final int	EC_100020 = 100020;

	public static final int	EC_100021 = 100021;

	public static final int	EC_100022 = 100022;

	public static final int	EC_100023 = 100023;

	public static final int	EC_100024 = 100024;

	public static final int	EC_100025 = 100025;

	public static final int	EC_100026 = 100026;

	public static final int	EC_100027 = 100027;

	public static final int	EC_100028 = 100028;

	public static final int	EC_100029 = 100029;

	public static final int	EC_100030 = 100030;

	public static final int	EC_100031 = 100031;

	public static final int	EC_100032 = 100032;

	public static final int	EC_100033 = 100033;

	public static final int	EC_100034 = 100034;

	public static final int	EC_100035 = 100035;

	public static final int	EC_100036 = 100036;

	public static final int	EC_100037 = 100037;

	/* Authorization exceptions (2XXXXX) */
	public static final int	EC_200001 = 200001;

	/**
	 * Authorization codes go from 200006 straight to 200009. A lookup of 200007, which has no
	 * constant here, gives the code-1 fallback text unless the XML supplies an entry for it.
	 */
	public static final int	EC_200002 = 200002;

	public static final int	EC_200003 = 200003;

	public static final int	EC_200004 = 200004;

	public static final int	EC_200005 = 200005;

	public static final int	EC_200006 = 200006;

	public static final int	EC_200009 = 200009;

	public static final int	EC_200010 = 200010;

	public static final int	EC_200011 = 200011;

	public static final int	EC_200012 = 200012;

	public static final int	EC_200013 = 200013;

	public static final int	EC_200014 = 200014;

	public static final int	EC_200015 = 200015;

	public static final int	EC_200016 = 200016;

	public static final int	EC_200017 = 200017;

	public static final int	EC_200018 = 200018;

	/* Authentication exceptions (3XXXXX) */
	public static final int	EC_300001 = 300001;

	/**
	 * Only 300001 and 300008 exist in this six-digit authentication group. The later
	 * authentication group uses the two-digit prefix 17, so 300001 and 1700001 are separate keys
	 * in the error map even though both groups share the same label.
	 */
	public static final int	EC_300008 = 300008;

	/* Security context exceptions (4XXXXX) */
	public static final int	EC_400001 = 400001;

	/**
	 * Security context codes run from 400001 to 400007 without gaps.
	 */
	public static final int	EC_400002 = 400002;

	public static final int	EC_400003 = 400003;

	public static final int	EC_400004 = 400004;

	public static final int	EC_400005 = 400005;

	public static final int	EC_400006 = 400006;

	public static final int	EC_400007 = 400007;

	/* Storage exceptions (7XXXXX) */
	public static final int	EC_700001 = 700001;

	/**
	 * Storage codes run from 700001 to 700019. They are separate from the Storage Configuration
	 * codes, which start at 1400001 with the two-digit prefix 14, so a value from one group never
	 * matches a value from the other.
	 */
	public static final int	EC_700002 = 700002;

	public static final int	EC_700003 = 700003;

	public static final int	EC_700004 = 700004;

	public static final int	EC_700005 = 700005;

	public static final int	EC_700006 = 700006;

	public static final int	EC_700007 = 700007;

	public static final int	EC_700008 = 700008;

	public static final int	EC_700009 = 700009;

	public static final int	EC_700010 = 700010;

	public static final int	EC_700011 = 700011;

	public static final int	EC_700012 = 700012;

	public static final int	EC_700013 = 700013;

	public static final int	EC_700014 = 700014;

	public static final int	EC_700015 = 700015;

	public static final int	EC_700016 = 700016;

	public static final int	EC_700017 = 700017;

	public static final int	EC_700018 = 700018;

	public static final int	EC_700019 = 700019;

	/* Serialization exceptions (8XXXXX) */
	public static final int	EC_800001 = 800001;

	/**
	 * Serialization codes run from 800001 to 800013. Their text comes only from the XML, so a new
	 * constant here also needs a matching error element there, or it prints the code-1 fallback.
	 */
	public static final int	EC_800002 = 800002;

	public static final int	EC_800003 = 800003;

	public static final int	EC_800004 = 800004;

	public static final int	EC_800005 = 800005;

	public static final int	EC_800006 = 800006;

	public static final int	EC_800007 = 800007;

	public static final int	EC_800008 = 800008;

	public static final int	EC_800009 = 800009;

	public static final int	EC_800010 = 800010;

	public static final int	EC_800011 = 800011;

	public static final int	EC_800012 = 800012;

	public static final int	EC_800013 = 800013;

	/* Operation exceptions (9XXXXX) */
	public static final int	EC_900001 = 900001;

	/**
	 * Operation codes run from 900001 to 900025, the highest of the six-digit codes.
	 */
	public static final int	EC_900002 = 900002;

	public static final int	EC_900003 = 900003;

	public static final int	EC_900004 = 900004;

	public static final int	EC_900005 = 900005;

	public static final int	EC_900006 = 900006;

	public static final int	EC_900007 = 900007;

	public static final int	EC_900008 = 900008;

	public static final int	EC_900009 = 900009;

	public static final int	EC_900010 = 900010;

	public static final int	EC_900011 = 900011;

	public static final int	EC_900012 = 900012;

	public static final int	EC_900013 = 900013;

	public static final int	EC_900014 = 900014;

	public static final int	EC_900015 = 900015;

	public static final int	EC_900016 = 900016;

	public static final int	EC_900017 = 900017;

	public static final int	EC_900018 = 900018;

	public static final int	EC_900019 = 900019;

	public static final int	EC_900020 = 900020;

	public static final int	EC_900021 = 900021;

	public static final int	EC_900022 = 900022;

	public static final int	EC_900023 = 900023;

	public static final int	EC_900024 = 900024;

	public static final int	EC_900025 = 900025;

	/* Datbase access exceptions (1000XXX) */
	public static final int	EC_1000001 = 1000001;

	/**
	 * Database access codes have seven digits and are read as group 10, item 001 upward. Dropping
	 * one zero from 1000001 gives 100001, which is an initialization code, so the digit count
	 * matters when codes are typed by hand.
	 */
	public static final int	EC_1000002 = 1000002;

	public static final int	EC_1000003 = 1000003;

	public static final int	EC_1000004 = 1000004;

	public static final int	EC_1000005 = 1000005;

	public static final int	EC_1000006 = 1000006;

	public static final int	EC_1000007 = 1000007;

	public static final int	EC_1000008 = 1000008;

	public static final int	EC_1000009 = 1000009;

	public static final int	EC_1000010 = 1000010;

	public static final int	EC_1000011 = 1000011;

	public static final int	EC_1000012 = 1000012;

	public static final int	EC_1000013 = 1000013;

	public static final int	EC_1000014 = 1000014;

	/* Repository exceptions (1200XXX) */
	public static final int	EC_1200001 = 1200001;

	/**
	 * Repository codes use prefix 12 and run from 1200001 to 1200004.
	 */
	public static final int	EC_1200002 = 1200002;

	public static final int	EC_1200003 = 1200003;

	public static final int	EC_1200004 = 1200004;

	/* Storage Configuration exceptions (14XXXXX) */
	public static final int	EC_1400001 = 1400001;

	public static final int	EC_1400002 = 1400002;

	public static final int	EC_1400003 = 1400003;

	public static final int	EC_1400004 = 1400004;

	public static final int	EC_1400005 = 1400005;

	public static final int	EC_1400006 = 1400006;

	public static final int	EC_1400007 = 1400007;

	public static final int	EC_1400008 = 1400008;

	public static final int	EC_1400009 = 1400009;

	public static final int	EC_1400010 = 1400010;

	public static final int	EC_1400011 = 1400011;

	public static final int	EC_1400012 = 1400012;

	public static final int	EC_1400013 = 1400013;

	public static final int	EC_1400014 = 1400014;

	public static final int	EC_1400015 = 1400015;

	public static final int	EC_1400016 = 1400016;

	/* Java Authorization Implementation exceptions (15XXXXX) */
	public static final int	EC_1500001 = 1500001;

	/**
	 * Java Authorization Implementation codes use prefix 15 and run from 1500001 to 1500010.
	 */
	public static final int	EC_1500002 = 1500002;

	public static final int	EC_1500003 = 1500003;

	public static final int	EC_1500004 = 1500004;

	public static final int	EC_1500005 = 1500005;

	public static final int	EC_1500006 = 1500006;

	public static final int	EC_1500007 = 1500007;

	public static final int	EC_1500008 = 1500008;

	public static final int	EC_1500009 = 1500009;

	public static final int	EC_1500010 = 1500010;

	/* User configuration exceptions (16XXXXX) */
	public static final int	EC_1600001 = 1600001;

	/**
	 * User configuration codes use prefix 16 and run from 1600001 to 1600045, the largest
	 * contiguous group in this class.
	 */
	public static final int	EC_1600002 = 1600002;

	public static final int	EC_1600003 = 1600003;

	public static final int	EC_1600004 = 1600004;

	public static final int	EC_1600005 = 1600005;

	public static final int	EC_1600006 = 1600006;

	public static final int	EC_1600007 = 1600007;

	public static final int	EC_1600008 = 1600008;

	public static final int	EC_1600009 = 1600009;

	public static final int	EC_1600010 = 1600010;

	public static final int	EC_1600011 = 1600011;

	public static final int	EC_1600012 = 1600012;

	public static final int	EC_1600013 = 1600013;

	public static final int	EC_1600014 = 1600014;

	public static final int	EC_1600015 = 1600015;

	public static final int	EC_1600016 = 1600016;

	public static final int	EC_1600017 = 1600017;

	public static final int	EC_1600018 = 1600018;

	public static final int	EC_1600019 = 1600019;

	public static final int	EC_1600020 = 1600020;

	public static final int	EC_1600021 = 1600021;

	public static final int	EC_1600022 = 1600022;

	public static final int	EC_1600023 = 1600023;

	public static final int	EC_1600024 = 1600024;

	public static final int	EC_1600025 = 1600025;

	public static final int	EC_1600026 = 1600026;

	public static final int	EC_1600027 = 1600027;

	public static final int	EC_1600028 = 1600028;

	public static final int	EC_1600029 = 1600029;

	public static final int	EC_1600030 = 1600030;

	public static final int	EC_1600031 = 1600031;

	public static final int	EC_1600032 = 1600032;

	public static final int	EC_1600033 = 1600033;

	public static final int	EC_1600034 = 1600034;

	public static final int	EC_1600035 = 1600035;

	public static final int	EC_1600036 = 1600036;

	public static final int	EC_1600037 = 1600037;

	public static final int	EC_1600038 = 1600038;

	public static final int	EC_1600039 = 1600039;

	public static final int	EC_1600040 = 1600040;

	public static final int	EC_1600041 = 1600041;
	
	public static final int	EC_1600042 = 1600042;
	
	public static final int	EC_1600043 = 1600043;
	
	public static final int	EC_1600044 = 1600044;
	
	/**
	 * Because these are static final int constants initialised with literals, Java copies their
	 * values into calling classes at compile time. Changing a value here therefore also requires
	 * rebuilding those callers, or they keep the old number.
	 */
	public static final int	EC_1600045 = 1600045;

	/* Authentication exceptions (17XXXXX) */
	public static final int	EC_1700001 = 1700001;

	public static final int	EC_1700002 = 1700002;

	public static final int	EC_1700003 = 1700003;

	public static final int	EC_1700004 = 1700004;

	public static final int	EC_1700005 = 1700005;

	public static final int	EC_1700006 = 1700006;

	public static final int	EC_1700007 = 1700007;

	/**
	 * After 1700007 the authentication codes jump to a block in the 1700200s. The hundreds digit
	 * marks this block apart from the low-numbered codes of the same prefix.
	 */
	public static final int	EC_1700215 = 1700215;

	public static final int	EC_1700216 = 1700216;

	public static final int	EC_1700217 = 1700217;

	public static final int	EC_1700218 = 1700218;

	public static final int	EC_1700219 = 1700219;

	/**
	 * EC_1700205 is declared after 1700219 and out of numeric order. Nothing depends on
	 * declaration order, because each code is used only by its value as a map key.
	 */
	public static final int	EC_1700205	= 1700205;

	public static final int	EC_1700225	= 1700225;

	public static final int	EC_1700226	= 1700226;

	public static final int	EC_1700227	= 1700227;

	public static final int	EC_1700228	= 1700228;

	public static final int	EC_1700229	= 1700229;

	public static final int	EC_1700230	= 1700230;

	public static final int	EC_1700231	= 1700231;

	public static final int	EC_1700232	= 1700232;

	public static final int	EC_1700233	= 1700233;

	public static final int	EC_1700234	= 1700234;

	public static final int	EC_1700235	= 1700235;

	public static final int	EC_1700236	= 1700236;

	/* LDAP administration exceptions (18XXXXX) */
	public static final int	EC_1800001 = 1800001;

	/**
	 * LDAP administration codes use prefix 18 and run from 1800001 to 1800011.
	 */
	public static final int	EC_1800002 = 1800002;

	public static final int	EC_1800003 = 1800003;

	public static final int	EC_1800004 = 1800004;

	public static final int	EC_1800005 = 1800005;

	public static final int	EC_1800006 = 1800006;

	public static final int	EC_1800007 = 1800007;

	public static final int	EC_1800008 = 1800008;

	public static final int	EC_1800009 = 1800009;

	public static final int	EC_1800010 = 1800010;

	public static final int	EC_1800011 = 1800011;

	/* Profiling exceptions (180XXXX) */
	public static final int	EC_1800200	= 1800200;

	/**
	 * Profiling codes share the prefix 18 with the LDAP codes above. They are told apart only by
	 * the hundreds digit: 1800200 to 1800203 against 1800001 to 1800011.
	 */
	public static final int	EC_1800201	= 1800201;

	public static final int	EC_1800202	= 1800202;

	public static final int	EC_1800203	= 1800203;

	/* Cache exceptions (20XXXXX) */
	public static final int	EC_2000004	= 2000004;

	/**
	 * Cache codes use prefix 20 and start at 2000004, running to 2000006. getMsg returns text only
	 * for codes the XML defines.
	 */
	public static final int	EC_2000005	= 2000005;

	public static final int	EC_2000006	= 2000006;

}
