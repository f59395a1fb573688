/*
 * Servlet filter that hands authorization to a UamsFilter service looked up under the name
 * UamsAuthzServletFilter. If the authz.filter.disable property is true, requests instead pass
 * straight down the chain. init reads the flag and sets up the delegate, doFilter routes each
 * request by that flag, and destroy tears the delegate down.
 */
package mellano.uamsimpl.client.authorization.servlet;

import mellano.uams.UamsException;
import mellano.uams.UamsSystem;
import mellano.uamsimpl.client.login.sso.servlet.UamsFilter;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;
import mellano.uamsimpl.shared.utils.property.UamsSystemPropertiesReaderUtil;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class UamsAuthorizationFilter implements Filter {

	/**
	 * Filter authz.filter.disable property name in runtime properties
	 */
	public static final String PN_FILTER_DISABLE = "authz.filter.disable";

	/**
	 * Filter authz.filter.disable default value
	 */
	public static final boolean DEFAULT_FILTER_DISABLE = false;


	/**
	 * Filter authz.filter.disable value
	 */
	protected boolean disable;

	/**
	 * UamsFilter reference to delegate to
	 */
	protected UamsFilter filter = null;

	/**
	 * configuration holder
	 */
	protected FilterConfig config = null;

	/**
	 * class constructor
	 */
	public UamsAuthorizationFilter() throws ServletException {
		// Runs init at construction with a null config, so the delegate exists before the
		// container's own init call. That later call repeats the flag read and the lookup with the
		// real config.
		init(null);
	}

	/**
	 * init method
	 */
	public void init(FilterConfig filterConfig) throws ServletException {
		setFilterConfig( filterConfig );
		// When disabled, init returns before the lookup, so filter stays null; doFilter relies on
		// the same flag to avoid using it.
		disable = UamsSystemPropertiesReaderUtil.getBoolean(null, PN_FILTER_DISABLE, DEFAULT_FILTER_DISABLE);
		if (disable) {
			return;
		}
		try {
			filter = (UamsFilter) UamsSystem.getService(null,"UamsAuthzServletFilter");
			filter.init(filterConfig);
		} catch (UamsException e) {
			String msg = UamsException.getNestedMessage("Uams authorization " +
				"filter with name UamsAuthzServletFilter" +
				" was not found at running UAMS configuration.", e);
			DebugLog.log(UamsLog.S_UAMS_FATAL, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, msg);
			// A missing service is logged as fatal and rethrown as ServletException, failing
			// filter initialization.
			throw new ServletException( msg );
		}
	}

	/**
	 * Destroys the delegate filter and releases the held references.
	 */
	public void destroy() {
		DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "Destroying filter");
		// The delegate is null when the filter was disabled or init failed, so destroy only
		// forwards when one was set.
		if (filter!=null) {
			filter.destroy();
			filter = null;
		}
		config = null;
	}

	/**
	 * doFilter()
	 */
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
		throws IOException, ServletException {
		if (disable) {
			DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "Filter is disabled. Return.");
			filterChain.doFilter(servletRequest,servletResponse);
			return;
		}
		DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, "Filter is enabled. Invoking doFilter()");
		filter.doFilter(servletRequest,servletResponse,filterChain);
	}

	/**
	 * getter of member field
	 */
	public FilterConfig getFilterConfig() {
		return config;
	}

	/**
	 * setter of member field
	 */
	public void setFilterConfig(FilterConfig filterconfig) {
		config = filterconfig;
	}



}
