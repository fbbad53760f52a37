package com.cydetia.web.servlet;

import com.cydetia.common.ApplicationValueNotificationInterface;
import com.cydetia.common.ApplicationValues;
import com.cydetia.config.WFConfigVar;
import com.cydetia.ibfs.IBFSService;
import com.cydetia.ibfs.objects.IBFSFile;
import com.cydetia.ibfs.objects.IBFSObject;
import com.cydetia.security.WFNeutralSecurityUtils;
import com.cydetia.util.IBIBufferedReader;
import com.cydetia.util.LineSeparator;
import com.cydetia.util.PathTraversal;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base filter whose on/off state comes from ApplicationValues and init parameters. The state is
 * refreshed on change notifications.
 */
public abstract class IBIFilterBase implements Filter, ApplicationValueNotificationInterface
{
	protected final transient Log logger = LogFactory.getLog(IBIFilterBase.class);

	/**
	 * filter config, protected used by subclass
	 */
	protected FilterConfig fc;

	/**
	 * is filter enabled. If false the base class  filter logic
	 * will continue  the filter chain here.
	 * If true the performFilter function is called.
	 * 
	 */
	private boolean enableFilter = true;




	/**
	 *<br>
	 *Comments: call user perform filter here but also do some filter stuff here as well
	 * @param req incoming req
	 * @param res  outgoing reply
	 * @param chain   fc config
	 * @exception IOException if an error occurs
	 * @exception ServletException if an error occurs
	 */
	@Override
	public final void doFilter(final ServletRequest req, final ServletResponse res,
			final FilterChain chain) throws IOException, ServletException
	{
		// A disabled filter passes the request straight down the chain.
		if(getEnableFilter() == false)
		{
			chain.doFilter(req,res);
			return;
		}

		performFilter(req,  res,
				 chain);

	}

	/**
	 * Filter logic implemented by the subclass, called when the filter is enabled.
	 *
	 * @param req incoming req
	 * @param res  outgoing reply
	 * @param chain   fc config
	 * @exception IOException if an error occurs
	 * @exception ServletException if an error occurs
	 */
	public abstract void performFilter(final ServletRequest req, final ServletResponse res,
			final FilterChain chain) throws IOException, ServletException;

	


	/**
	 * init
	 *
	 * <br>
	 * Comments:
	 * @see javax.servlet.Filter#init(FilterConfig)
	 * @param filterConfig a <code>FilterConfig</code> value
	 */
	public void init(final FilterConfig filterConfig)
	{
		logger.debug("init called for " + filterConfig.getFilterName());
		fc = filterConfig;
		// State is computed from current values before registering for change notifications.
		applicationValueStateChange();
		ApplicationValues.environmentStateChange(this);
	}

	@Override
	public void destroy()
	{
		// fc is null after this, so methods that read fc must not be called afterwards.
		logger.debug("destroy called " + fc.getFilterName());
		ApplicationValues.environmentStateChangeUnregister(this);
		fc = null;
	}

	/**
	 * is filter enabled.
	 * @return true if enabled otherwise false
	 */
	protected final boolean getEnableFilter()
	{
		return enableFilter ;
	}
	/**
	 * Turn fitler ON/OFF
	 * @param enable true false if filter is to be enabled
	 */
	protected final void setEnableFilter(final boolean enable)
	{
		enableFilter = enable;
	}

	/**
	 * return filter name[var name].
	 *
	 *
	 * @param varName the name to append to filter
	 *
	 * @see #getFilterNameVar
	 * @return string.
	 */
	protected String getFilterNameVarName(final String varName)
	{
		// For example, filter "gzip" and varName "enabled" give "gzip.enabled".
		return fc.getFilterName() + "." + varName;
	}


	
	
	/**
	 * return filter name[var name].
	 *
	 *<br>
	 *Comments: FilterName.vn
	 *
	 * @param varName the name to append to filter
	 *
	 * @see #getFilterNameVarName
	 * @return string.
	 */
	protected final String getFilterNameVar(final String varName)
	{
		//get filter var
		return getIBIInitParameter(getFilterNameVarName(varName));
	}
	
	
	

	/**
	 * Names unknown to WFConfigVar come back unchanged.
	 */
	protected final String getIBIInitParameterCorrectedName(final String varName)
	{

		WFConfigVar var = WFConfigVar.getVar(varName);
	
		//corrected value
		return var == null ? varName : var.getName();
		
	}
	
	
	/**
	 * Gets  IBI init parameter.
	 * Also look at global init parameter.
	 *
	 * <br>
	 * Comments: already exists so added IBI to name
	 * @param varName global init parameter name
	 * @see #getIBIInitParameterCorrectedName
	 * @return init value or null if not known
	 */
	protected final String getIBIInitParameter(final String varName)
	{
		// Lookup order is the name as given, then the corrected name, then the enum constant name
		// of any var whose getName matches ignoring case. Returns null if none has a value.
		String value;
		value = ApplicationValues.getIBIInitParameter(varName);
		if (value != null)
		{
			return value;
		}
		
	
		//try using corrected name
		String correctedName = this.getIBIInitParameterCorrectedName(varName);
		
		value = ApplicationValues.getIBIInitParameter(correctedName);
		
		if(value != null)
		{
			return  value;
		}
		//get value using other config names
		for(WFConfigVar configVar : WFConfigVar.values())
		{
			if(configVar.getName().equalsIgnoreCase(varName))
			{
				value = ApplicationValues.getIBIInitParameter(configVar.name());
				
				if(value != null)
				{
					return  value;
				}
				
			}
		}
		
		return null;
	}
	
	protected String requestedFileName(ServletRequest req)
	{
		HttpServletRequest request = (HttpServletRequest) req;
		String requestURI = request.getRequestURI();
		String contextPath = request.getContextPath();
		// Strips the context path, so "/app/x/y.jsp" with context "/app" gives "/x/y.jsp". An
		// empty context path returns the whole URI.
		int beginningOfPath = requestURI.indexOf(contextPath);
		return requestURI.substring(beginningOfPath +
		contextPath.length());
	}

	/**
	 * 
	 * Based on the state of the  application values filtersOn set the filters state
	 */
	@Override
	public void applicationValueStateChange()
	{
		// Enabled if either source says so. Neither source can turn off the other.
		boolean enabled = false;
		if(ApplicationValues.isFilterEnabled(fc.getFilterName()))
		{
			enabled = true;
		}
		
		if ("true".equalsIgnoreCase(getIBIInitParameter(getFilterNameVarName("enabled"))))
		{
			enabled = true;
		}
		logger.debug("applicationValueStateChange called for " + fc.getFilterName() + " = " + enabled);
		setEnableFilter(enabled);
		
	}
	
	/**
	 * Forward request to the given file.
	 * <br>Comments:
	 * @param req request
	 * @param res response
	 * @param fileName to forward to
	 * @throws IOException is there is an error
	 * @throws ServletException if error
	 *
	 */
	protected void forward(final ServletRequest req, final ServletResponse res, String fileName) throws IOException, ServletException
	{
		try
		{
			// A path rejected here gets a reset response with status 403 and is not forwarded.
			PathTraversal.identifyPathTraversal(fileName);
		}
		catch (IOException ex)
		{
			logger.error("req.getRequestDispatcher threw IOException");
			logger.error(ex.getMessage(), ex);
			res.reset();
			((HttpServletResponse)res).setStatus(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		try
		{
			req.getRequestDispatcher(fileName).forward(req, res);
		}
		catch (RuntimeException ex)
		{
			logger.error("req.getRequestDispatcher threw RuntimeException");
			logger.error(ex.getMessage(), ex);
			throw ex;
		}
		catch (IOException ex)
		{
			// The stack trace is logged only at debug level. Otherwise a one-line warning is
			// logged.
			if(logger.isDebugEnabled())
				logger.debug("req.getRequestDispatcher threw IOException:"+ex.getMessage(), ex);
			else
				logger.warn("req.getRequestDispatcher threw IOException:"+ex.getMessage());
			throw ex;
		}
		catch (ServletException ex)
		{
			logger.error("req.getRequestDispatcher threw ServletException");
			logger.error(ex.getMessage(), ex);
			throw ex;
		}
	}
	 
	protected String getFileText(String file) throws IOException
	{
		InputStream is = null;
		String text = null;
		try
		{
			is = getInputStream(file);
			
			text = getFileText(is);
		}
		catch (IOException ex)
		{
			text = null;
			throw ex;
		}
		finally
		{
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		return text;
	}
	
	private String getFileText(InputStream is) throws IOException
	{
		// Each line read gets the separator from LineSeparator appended, the last line included.
		String NL = LineSeparator.getLineSeparator();
		String line;
		StringBuilder sb = new StringBuilder();
		
		try
		{
			try (InputStreamReader isr = new InputStreamReader(is, StandardCharsets.UTF_8);
					IBIBufferedReader reader = new IBIBufferedReader(isr)) {
				while ((line = reader.readLine()) != null)
				{
					sb.append(line).append(NL);
				}
			}
		}
		finally
		{
			is.close();
		}
		return sb.toString();
	}

	
	protected final InputStream getInputStream(String file) throws IOException
	{
		// The source depends on the form of the name. With no servlet context it is the file
		// system, an "IBFS:" prefix means IBFS, a leading "/" means a context resource, and
		// anything else is opened as a URL.
		ServletContext application = fc.getServletContext();
		if(logger.isTraceEnabled())
		{
			logger.trace("file = " + file);
		}
		try
		{
			if (application == null)
			{
				if(logger.isTraceEnabled())
				{
					logger.trace("load from fgile system");
				}
				return PathTraversal.getFileInputStream(file);
			}
			
			if (!file.startsWith("IBFS:"))
			{
				if (!file.startsWith("/") && file.indexOf("//") < 0)
				{
					file = "/" + file;
				}
				if( file.startsWith("/") )
				{
					if(logger.isTraceEnabled())
					{
						logger.trace("load from application based url");
					}
					URL url = application.getResource(file);
					
					if(logger.isTraceEnabled())
					{
						logger.trace("url = "+ (url == null ? "null" : url.toString()));
					}
					
					if(url == null)
					{
						// A missing context resource is reported as IOException.
						throw new IOException("can't find " + file);
					}

					return url.openStream();
				}
				if(logger.isTraceEnabled())
				{
					logger.trace("load from url");
				}
				URL url = new URL(file);
				
				if(logger.isTraceEnabled())
				{
					logger.trace("url = "+ (url == null ? "null" : url.toString()));
				}
				URLConnection urlConnection = url.openConnection();
				return urlConnection.getInputStream();
			}
			else
			{
				if(logger.isTraceEnabled())
				{
					logger.trace("load from ibfs");
				}
				String sesId = WFNeutralSecurityUtils.getIBFSSessionId();
				IBFSService ibfsService = IBFSService.getIBFSService();
				byte[] data = null;
				try
				{
					IBFSObject ibfsObject = ibfsService.getItem(sesId, file, null);
					IBFSFile ibfsFile = (IBFSFile) ibfsObject;
					// IBFS content is read as UTF-8 and held fully in memory.
					data = ibfsFile.getBinaryContent(StandardCharsets.UTF_8);
					return new ByteArrayInputStream(data);
				}
				catch (Exception e)
				{
					// Any failure here, including a cast failure for an item that is not an
					// IBFSFile, becomes an IOException.
					throw new IOException(e.toString());
				}
			}
		}
		catch (IOException ex)
		{
			if(logger.isInfoEnabled())
			{
				logger.info(ex.getLocalizedMessage(), ex);
			}
			throw ex;
		}
		catch (Exception ex)
		{
			if(logger.isInfoEnabled())
			{
				logger.info(ex.getLocalizedMessage(), ex);
			}
			// Other exceptions are wrapped so callers see only IOException.
			throw new IOException(ex.toString());
		}
	}
}
