package mellano.uamsimpl.shared.handler.reflect;

import mellano.uams.UamsException;
import mellano.uams.UamsSecurityException;
import mellano.uams.module.MMEvent;
import mellano.uams.module.MMEventListener;
import mellano.uams.module.UamsModuleManagmentContext;

import java.lang.reflect.Method;

/**
 * Handler that refuses calls while module management is down and looks up its target again by
 * module name when management comes back.
 */
public class SmartRefInvocationHandler extends GeneralInvocationHandler{

	protected UamsModuleManagmentContext context = null;
	
	protected String moduleName = null;
	
	/**
	 *  a hint to get the caller of this object
	 */
	protected Object caller = null;

	/**
	 * Indicates that this handler should not delegate any calls to target while
	 * module management is down.
	 */
	protected volatile boolean disabled = false;

	public SmartRefInvocationHandler(Object target, UamsModuleManagmentContext context, String moduleName) {

		super(target);

		this.context = context;
		this.moduleName = moduleName;
		
		// The listener is registered before any subclass constructor has set its own fields.
		context.addListener(getMMEventListener());
	}

	/**
	 * @see java.lang.reflect.InvocationHandler#invoke(java.lang.Object,
	 *      java.lang.reflect.Method, java.lang.Object[])
	 */
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

		if (disabled){
			throw new UamsSecurityException("UAMS Module Management is down");
		}
		
		Object obj = super.invoke(proxy, method, args);
		
		return obj;
	}

	protected void onChange() throws UamsException {
		// renew reference to target
		target = context.lookup(moduleName);
	}
	
	private MMEventListener getMMEventListener() {
		return new MMEventListener() {
			public void dispatchMMEvent(MMEvent e) throws UamsException {
				int id = e.getId();
				int sourceId = e.getSourceId();

				// module management enabled again: refresh the target
				if (id == 0 && sourceId == 0){ 
					// A refresh happens only after a disable; an enable event while already
					// enabled changes nothing.
					if (disabled){
						// The target is renewed before the flag clears, so no call reaches the old
						// target; if onChange throws, the handler stays disabled.
						onChange();
						disabled = false;
					}
				}
	
				// module management disabled
				if (id == 1 && sourceId == 0){
					disabled = true;
				}
			}
		};
	}

}
