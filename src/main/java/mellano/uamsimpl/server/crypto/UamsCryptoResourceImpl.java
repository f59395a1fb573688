package mellano.uamsimpl.server.crypto;

import mellano.uams.crypto.UamsCryptoResource;
import mellano.uamsimpl.shared.obj.impl.UamsResourceImpl;

public class UamsCryptoResourceImpl extends UamsResourceImpl
	implements UamsCryptoResource
{
	/**
	 * Serial version ID for serialization
	 */
	static final long serialVersionUID = -3048601366391506706L;

	// algorithm name

	protected String algorithmName = "AES";

	// algorithm mode

	protected String algorithmMode = null;

	// algorithm padding

	protected String algorithmPadding = null;

	// message expiration time

	protected long messageExpiration = 0;

	// length of a key in bits :
	// AES - 128

	protected int keyLength = 128;

	// key expiration time

	protected long keyExpiration = 0;

	// maximum number of times each key can be used

	protected long keyUsageLimit = 0;

	// total number of keys in history
	// includes the current key

	protected int keyHistoryLength = 12;

	// keys history

	protected String[] keyHistory;

	// id of the current key

	protected String currentKeyId = null;

	// attributes for Header

	protected long headerAttributes = 0;

	// attributes for Trailer

	protected long trailerAttributes = 0;

	/**
	 * Constructs a UAMS CRYPTO Resource object.
	 */
	public UamsCryptoResourceImpl()
	{
		super();
		init();
	}


	/**
	 * Constructs a UAMS CRYPTO Resource object.
	 *
	 * @param name Resource name (properly earlier was set the delimiter).
	 */

	public UamsCryptoResourceImpl(String name)
	{
		super(name);
		init();
	}

	/**
	 * Constructs a UAMS CRYPTO Resource object.
	 *
	 * @param name Resource name (properly earlier was set the delimiter).
	 * @param type Resource type (properly earlier was set the delimiter).
	 */
	public UamsCryptoResourceImpl(String name,String type)
	{
		super(name,type);
		init();
	}


	/**
	 * Constructs a UAMS CRYPTO Resource object.
	 *
	 * @param name Resource name (properly earlier was set the delimiter).
	 * @param type Resource type (properly earlier was set the delimiter).
	 * @param parent Resource parent (properly earlier was set the delimiter).
	 */
	public UamsCryptoResourceImpl(String name,String type,
		String parent)
	{
		super(name,type,parent);
		init();
	}

	/**
	 * Constructs a UAMS CRYPTO Resource object.
	 *
	 * @param name Resource name (properly earlier was set the delimiter).
	 * @param type Resource type (properly earlier was set the delimiter).
	 * @param parent Resource parent (properly earlier was set the delimiter).
	 * @param dlm Delimiter.
	 */
	public UamsCryptoResourceImpl(String name,String type,
		String parent,char dlm)
	{
		super(name,type,parent,dlm);
		init();
	}

	private void init()
	{
		// Field initializers have run by this point, so the array gets the default 12 slots, all
		// null until ids are added.
		keyHistory = new String[keyHistoryLength];
	}

	/** See documentation in UamsCryptoResource */
	public String getAlgorithmName()
	{
		return(algorithmName);
	}

	/** See documentation in UamsCryptoResource */
	public void setAlgorithmName(String algorithmName)
	{
		this.algorithmName = algorithmName;
	}

	/** See documentation in UamsCryptoResource */
	public String getAlgorithmMode()
	{
		return(algorithmMode);
	}

	/** See documentation in UamsCryptoResource */
	public void setAlgorithmMode(String algorithmMode)
	{
		this.algorithmMode = algorithmMode;
	}

	/** See documentation in UamsCryptoResource */
	public String getAlgorithmPadding()
	{
		return(algorithmPadding);
	}

	/** See documentation in UamsCryptoResource */
	public void setAlgorithmPadding(String algorithmPadding)
	{
		this.algorithmPadding = algorithmPadding;
	}

	/** See documentation in UamsCryptoResource */
	public long getMessageExpiration()
	{
		return(messageExpiration);
	}

	/** See documentation in UamsCryptoResource */
	public void setMessageExpiration(long messageExpiration)
	{
		this.messageExpiration = messageExpiration;
	}

	/** See documentation in UamsCryptoResource */
	public int getKeyLength()
	{
		return(keyLength);
	}

	/** See documentation in UamsCryptoResource */
	public void setKeyLength(int keyLength)
	{
		this.keyLength = keyLength;
	}

	/** See documentation in UamsCryptoResource */
	public long getKeyExpiration()
	{
		return(keyExpiration);
	}

	/** See documentation in UamsCryptoResource */
	public void setKeyExpiration(long keyExpiration)
	{
		this.keyExpiration = keyExpiration;
	}

	/** See documentation in UamsCryptoResource */
	public long getKeyUsageLimit()
	{
		return(keyUsageLimit);
	}

	/** See documentation in UamsCryptoResource */
	public void setKeyUsageLimit(long keyUsageLimit)
	{
		this.keyUsageLimit = keyUsageLimit;
	}

	/** See documentation in UamsCryptoResource */
	public int getKeyHistoryLength()
	{
		return(keyHistoryLength);
	}

	/** See documentation in UamsCryptoResource */
	public void setKeyHistoryLength(int keyHistoryLength)
	{
		// Does not resize keyHistory; the new length is used the next time setCurrentKeyId adds an
		// id.
		this.keyHistoryLength = keyHistoryLength;
	}

	/** See documentation in UamsCryptoResource */
	public String[] getKeyHistory()
	{
		// Returns the stored array itself, not a copy.
		return(keyHistory);
	}

	/** Replaces the keys history. */
	public void setKeyHistory(String[] newKeyHistory)
	{
		// Keeps the given array reference as is; its length need not match keyHistoryLength.
		keyHistory = newKeyHistory;
	}

	/** See documentation in UamsCryptoResource */
	public String getCurrentKeyId()
	{
		return(currentKeyId);
	}

	/** See documentation in UamsCryptoResource */
	public void setCurrentKeyId(String currentKeyId)
	{
		// Builds a fresh array of the configured length rather than shifting in place, so a
		// changed keyHistoryLength takes effect here. With 12 slots and a 12-entry history, l is
		// 11: entries 0..10 move to 1..11 and the oldest entry, at index 11, is dropped.
		String[] newKeyHistory = new String[keyHistoryLength];
		int l = keyHistoryLength - 1;
		// Caps the copy at the existing array's size when the history length has grown. For
		// example, length 20 over a 12-entry array copies all 12 and leaves the rest null.
		l = (l > keyHistory.length ? keyHistory.length : l);

		// An id already in the history leaves the stored history array as it is; only currentKeyId
		// changes below.
		if (isInHistory(currentKeyId) == true)
		{
			System.arraycopy(keyHistory,0,newKeyHistory,0,l);
		}
		else
		{
			// add current key id to the keys history
			System.arraycopy(keyHistory,0,newKeyHistory,1,l);
			// The newest id always sits at index 0.
			newKeyHistory[0] = currentKeyId;
			setKeyHistory(newKeyHistory);
		}

		this.currentKeyId = currentKeyId;
	}

	/** See documentation in UamsCryptoResource */
	public long getHeaderAttributes()
	{
		return(headerAttributes);
	}

	/** See documentation in UamsCryptoResource */
	public void setHeaderAttributes(long headerAttributes)
	{
		// ORs bits in, so earlier bits stay set and passing 0 changes nothing. Use
		// clearHeaderAttributes to remove bits.
		this.headerAttributes |= headerAttributes;
	}

	/** See documentation in UamsCryptoResource */
	public void clearHeaderAttributes(long headerAttributes)
	{
		// Clears only the given bits; the others are kept.
		this.headerAttributes &= (~headerAttributes);
	}

	/** See documentation in UamsCryptoResource */
	public long getTrailerAttributes()
	{
		return(trailerAttributes);
	}

	/** See documentation in UamsCryptoResource */
	public void setTrailerAttributes(long trailerAttributes)
	{
		// Same OR behaviour as the header attributes.
		this.trailerAttributes |= trailerAttributes;
	}

	/** See documentation in UamsCryptoResource */
	public void clearTrailerAttributes(long trailerAttributes)
	{
		this.trailerAttributes &= (~trailerAttributes);
	}

	/** Returns a multi-line description of this resource. */
	public String toString()
	{
		// create the return string
		StringBuffer sb = new StringBuffer();
		sb.append(super.toString());
		sb.append("\nalgorithmName = " + algorithmName);
		sb.append("\nalgorithmMode = " + algorithmMode);
		sb.append("\nalgorithmPadding = " + algorithmPadding);
		sb.append("\nmessageExpiration = " + messageExpiration);
		sb.append("\nkeyLength = " + keyLength);
		sb.append("\nkeyExpiration = " + keyExpiration);
		sb.append("\nkeyUsageLimit = " + keyUsageLimit);
		sb.append("\nkeyHistoryLength = " + keyHistoryLength);

		if (keyHistory == null)
		{
			sb.append("\nkeyHistory = " + keyHistory);
		}
		else
    	{
        	sb.append("\nkeyHistory = ");
        	for (int i=0; i<keyHistory.length; i++)
			{
            	sb.append("\n\t" + keyHistory[i]);
        	}
		}

		sb.append("\ncurrentKeyId = " + currentKeyId);

		sb.append("\nheader attributes");
		// Bits 1, 2, 4 and 8 are printed by name. Bit 2 means digest for the header but role for
		// the trailer.
		sb.append((headerAttributes & 1L) != 0
			? "\n\tUSER ATTRIBUTE" : "");
		sb.append((headerAttributes & 2L) != 0
			? "\n\tDIGEST ATTRIBUTE" : "");
		sb.append((headerAttributes & 4L) != 0
			? "\n\tEXPIRATION ATTRIBUTE" : "");
		sb.append((headerAttributes & 8L) != 0
			? "\n\tCREATION ATTRIBUTE" : "");

		sb.append("\ntrailer attributes");
		sb.append((trailerAttributes & 1L) != 0
			? "\n\tUSER ATTRIBUTE" : "");
		sb.append((trailerAttributes & 2L) != 0
			? "\n\tROLE ATTRIBUTE" : "");
		sb.append((trailerAttributes & 4L) != 0
			? "\n\tEXPIRATION ATTRIBUTE" : "");
		sb.append((trailerAttributes & 8L) != 0
			? "\n\tCREATION ATTRIBUTE" : "");

		// add tail newline
		sb.append("\n");

		return(sb.toString());
	}

	protected boolean isInHistory(String keyId)
	{
		// Null slots are skipped, so an unfilled history never matches. keyHistory itself must be
		// non-null.
		for (int i=0; i<keyHistory.length; i++)
		{
			if (keyHistory[i] != null && keyHistory[i].equals(keyId) == true)
				return(true);
		}

		return(false);
	}
}
