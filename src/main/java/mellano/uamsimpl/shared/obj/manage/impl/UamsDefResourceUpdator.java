/*
 * Applies a hashtable-based spec to a resource by dispatching on the resource's type string to a
 * per-type helper. Each helper receives a type-specific spec wrapped around the same hashtable.
 * Only the crypto helper copies attributes; the class, EJB, URL and GUI helpers make no changes.
 * After the type step, the "policy" name and the "roles" array are applied for every type,
 * including types that match no branch. Unlike the namespace, policy and role handlers beside it,
 * this handler does not copy other spec keys into the properties.
 */
package mellano.uamsimpl.shared.obj.manage.impl;

import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsProperties;
import mellano.uams.UamsVerificationException;
import mellano.uams.obj.UamsResource;
import mellano.uams.storage.UamsObjectSpec;
import mellano.uamsimpl.server.crypto.UamsCryptoResourceImpl;
import mellano.uamsimpl.shared.obj.impl.UamsObjectHashtableSpec;
import mellano.uamsimpl.shared.obj.impl.resource.UamsClassResourceSpec;
import mellano.uamsimpl.shared.obj.impl.resource.UamsCryptoResourceSpec;
import mellano.uamsimpl.shared.obj.impl.resource.UamsEjbResourceSpec;
import mellano.uamsimpl.shared.obj.impl.resource.UamsGuiResourceSpec;
import mellano.uamsimpl.shared.obj.impl.resource.UamsUrlResourceSpec;
import mellano.uamsimpl.shared.obj.manage.UamsObjectCallbackHandler;

/**
 * Updates the uams object of a resource
 */
public class UamsDefResourceUpdator implements UamsObjectCallbackHandler {

	public boolean update(UamsObject obj, UamsObjectSpec spec) throws UamsOperationException, UamsVerificationException {
		if (!(spec instanceof UamsObjectHashtableSpec)) {
			return false;
		}
		String[] roles=null;
		String policy=null;
		UamsObjectHashtableSpec hash=(UamsObjectHashtableSpec)spec;
		// Both casts run before anything is updated, so a roles entry that is not a String array
		// fails before the resource is touched.
		roles=(String[])hash.get("roles");
		policy=(String)hash.get("policy");
		UamsResource ur=(UamsResource)obj;
		UamsProperties objectProps=ur.getProperties();
		
		//check that UamsProperties is defined
		if (objectProps==null){
			objectProps=new UamsProperties();
			ur.setProperties(objectProps);
		}
		// check which type of resource you're dealing with
		if ("<class>".equals(ur.getType())){
			updateClassResource(ur, new UamsClassResourceSpec(hash));
		}
		else if ("<ejb>".equals(ur.getType())){
			updateEjbResource(ur, new UamsEjbResourceSpec(hash));
		}
		else if ("<url>".equals(ur.getType())){
			updateUrlResource(ur, new UamsUrlResourceSpec(hash));
		}
		else if ("<gui>".equals(ur.getType())){
			updateGuiResource(ur, new UamsGuiResourceSpec(hash));
		}
		else if ("<crypto>".equals(ur.getType())){
			// Only the crypto spec is also given the resource name.
			updateCryptoResource(ur, new UamsCryptoResourceSpec(ur.getName(),hash));
		}
		// update policy if exists		
		if (policy!=null){
			ur.setPolicy(policy);
		}
		//update roles
		if (roles!=null){
			// Roles are stored as the "roleList" property, replacing any earlier list.
			ur.setProperty("roleList", roles);
		}
		return true;
	}
	
	private void updateCryptoResource(UamsResource ur, UamsCryptoResourceSpec encrSpec) {
		//only values that are set (non-null or positive) are copied
		UamsCryptoResourceImpl cryptoResource = (UamsCryptoResourceImpl)ur;
		if (encrSpec.getAlgorithmName()!=null){
			cryptoResource.setAlgorithmName(encrSpec.getAlgorithmName());
		}
		if (encrSpec.getAlgorithmMode()!=null){
			cryptoResource.setAlgorithmMode(encrSpec.getAlgorithmMode());
		}
		if (encrSpec.getAlgorithmPadding()!=null){
			cryptoResource.setAlgorithmPadding(encrSpec.getAlgorithmPadding());
		}
		// Zero and negative numbers count as unset, so this method cannot set, for example, the
		// key length or message expiration back to 0.
		if (encrSpec.getMessageExpiration()>0){
			cryptoResource.setMessageExpiration(encrSpec.getMessageExpiration());
		}
		if (encrSpec.getKeyLength()>0){
			cryptoResource.setKeyLength(encrSpec.getKeyLength());
		}
		if (encrSpec.getKeyExpiration()>0){
			cryptoResource.setKeyExpiration(encrSpec.getKeyExpiration());
		}
		if (encrSpec.getKeyUsageLimit()>0){
			cryptoResource.setKeyUsageLimit(encrSpec.getKeyUsageLimit());
		}	
		if (encrSpec.getKeyHistoryLength()>0){
			cryptoResource.setKeyHistoryLength(encrSpec.getKeyHistoryLength());
		}	
		// The key history and the current key id are copied whenever present, without any check
		// against each other.
		if (encrSpec.getKeyHistory()!=null){
			cryptoResource.setKeyHistory(encrSpec.getKeyHistory());
		}									
		if (encrSpec.getCurrentKey()!=null){
			cryptoResource.setCurrentKeyId(encrSpec.getCurrentKey());
		}	
		if (encrSpec.getHeaderAttributes()>0){
			cryptoResource.setHeaderAttributes(encrSpec.getHeaderAttributes());
		}
		if (encrSpec.getTrailerAttributes()>0){
			cryptoResource.setTrailerAttributes(encrSpec.getTrailerAttributes());
		}												
	}

	private void updateGuiResource(UamsResource ur, UamsGuiResourceSpec guiSpec) {
		//no type-specific attributes are updated
	}

	private void updateUrlResource(UamsResource ur, UamsUrlResourceSpec urlSpec) {
		//no type-specific attributes are updated
	}

	private void updateClassResource(UamsResource ur, UamsClassResourceSpec classSpec) {
		//no type-specific attributes are updated
	}

	private void updateEjbResource(UamsResource ur, UamsEjbResourceSpec ejbSpec) {
		//no type-specific attributes are updated
	}
	
}
