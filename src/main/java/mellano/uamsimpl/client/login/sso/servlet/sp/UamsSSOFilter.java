package mellano.uamsimpl.client.login.sso.servlet.sp;

import mellano.uams.UamsException;
import mellano.uams.UamsSystem;
import mellano.uamsimpl.client.login.sso.servlet.UamsFilter;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uamsimpl.shared.utils.property.UamsSystemPropertiesReaderUtil;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Servlet filter that delegates each request to the UAMS login filter service,
 * unless filtering is disabled by system property.
 */
public final class UamsSSOFilter implements Filter {

	 public static final String PN_FILTER_DISABLE = "login.filter.disable";
	 public static final boolean DEFAULT_FILTER_DISABLE = false;

	 protected boolean disable;
	 
	// --------------------------------------------- Data Members
	protected UamsFilter filter = null;
    protected FilterConfig config = null;

	// ------------------------------------------------- Constructors

	public UamsSSOFilter() throws ServletException {
		// Runs init with no configuration at construction, so the property read and service lookup
		// happen here. A later container call to init repeats them with the real configuration.
		init(null);
	}
	
    // ---------------------------------------------- Methods

	/* (non-Javadoc)
	 * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
	 */
	public void init(FilterConfig filterConfig) throws ServletException {

        setFilterConfig(filterConfig); 
        
		// Read only in init; a changed property takes effect only on the next init.
		disable = UamsSystemPropertiesReaderUtil.getBoolean(null
				,PN_FILTER_DISABLE, DEFAULT_FILTER_DISABLE);

		// When disabled, no service is looked up and filter stays null; doFilter and destroy both
		// rely on this.
		if (disable) { 	
			return;
		}

		try {	
			// The named service must implement UamsFilter, or the cast fails.
			filter = (UamsFilter) UamsSystem.getService(null, "UamsLoginServletFilter");
			filter.init(filterConfig); }
		catch (UamsException e) {
			String error = UamsException.getNestedMessage("failed to get service: UamsLoginServletFilter", e);
			DebugLog.log("N/A", this, "init", error);
			// A lookup failure aborts filter initialisation, and it surfaces from the constructor
			// as well.
			throw new ServletException(error);
		}
	}

	/* (non-Javadoc)
	 * @see javax.servlet.Filter#destroy()
	 */
	public void destroy() {
		if (filter != null)
			filter.destroy();
		filter = null;
		config = null;
	}

	/* (non-Javadoc)
	 * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) 
		throws IOException, ServletException {

		// Requests pass straight through when disabled, since no delegate was obtained.
		if (disable) {
			chain.doFilter(request, response);	
			return;
		}

		filter.doFilter(request, response, chain);
	}

    
	/**
	 * Returns the filter configuration object used by this filter
	 * during initialization,
	 * @return filter configuration object.
	 */    
    public javax.servlet.FilterConfig getFilterConfig(){
    	return  UamsSSOFilter.this.config;
    }
        
	/**
	 * Sets the filter configuration object used by this filter during
	 * initialization.
	 */    
	public void setFilterConfig(javax.servlet.FilterConfig filterconfig){
		UamsSSOFilter.this.config = filterconfig;
	}
	
}
