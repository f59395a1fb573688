package mellano.uams.login.servlet;

import mellano.uams.UamsService;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/** Keeps the ticket on the web client (e.g. in a cookie). */
public interface UamsMarker extends UamsService
{
public String getTicket(ServletRequest request);
public void setTicket(ServletResponse response, String ticket);
public void removeTicket(ServletResponse response, String ticket);
}
