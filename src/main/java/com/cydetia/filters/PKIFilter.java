/*
 * Authenticates each request by a user id read from the client certificate and hands it downstream
 * as the remote user. init captures the filter config and reads the enable flag, user id source
 * and bypass address list through ApplicationValues. doFilter reads the enable flag and bypass
 * list again on every request, and retrieveUserIdFromCert rereads the source, overwriting the same
 * instance fields. A request passes untouched when the filter is disabled or its address is on the
 * bypass list; otherwise its certificate yields a user id by subject, CN or UPN, wrapped in
 * IBRequestWrapper when non-empty, else answered with 403.
 */
package com.cydetia.filters;

import com.cydetia.common.ApplicationValues;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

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
 * Servlet Filter implementation class PKIFilter
 * 
 * When enabled, the PKI filter retrieves the user id from the SSL client certificate and passes it on
 * as the remote user through IBRequestWrapper. Requests without a usable user id are rejected with 403,
 * unless the remote address is listed in the "PKI_allow_ip" parameter.
 * 
 * The user id is taken from the subject name, the first CN or the user principal name (upn),
 * depending on the value of the "PKI_userid_source" parameter (subject, cn or upn).
 * The value of the PKI_userid_source parameter is not case sensitive. 
 */
public class PKIFilter implements Filter {
	/**
	 * Type code of the otherName entry in the lists returned by
	 * X509Certificate.getSubjectAlternativeNames, which getUPNNameDynamically looks for.
	 */
	private static final int OTHERNAME_ID = 0;

	/**
	 * Parameter names looked up through ApplicationValues.getIBIInitParameter; the three option
	 * values below are compared ignoring case.
	 */
	private static final String PKIOptionParameter = "PKI_userid_source";
	private static final String TRUSTEDLOGONOPTION1 = "subject";
	private static final String TRUSTEDLOGONOPTION2 = "cn";
	private static final String TRUSTEDLOGONOPTION3 = "upn";
	
	private static final String PKIBypassIPStr = "PKI_allow_ip"; 
	
	/** Logger for this class */
	final protected static transient Log logger = LogFactory
			.getLog(PKIFilter.class);
	private FilterConfig fc = null;
	private ServletContext ctx = null;
	
	private boolean enableFilter = false;
	private String PKI_userid_source = null;
	private String allowIP = null;

	public void init(FilterConfig filterConfig) throws ServletException {
		logger.debug(" initialization for PKI filter is called ");
		if (logger.isTraceEnabled()) {
			logger.trace("PKIFilter::init" );
		}

		fc = filterConfig;
		fc.getFilterName();
		ctx = filterConfig.getServletContext();
		enableFilter = ApplicationValues.isFilterEnabled(fc.getFilterName());
		PKI_userid_source =  ApplicationValues.getIBIInitParameter(PKIOptionParameter);
		allowIP =  ApplicationValues.getIBIInitParameter(PKIBypassIPStr);
	}

	public void destroy() {
	}

	public void doFilter(final ServletRequest req, final ServletResponse res,
			final FilterChain chain) throws IOException, ServletException {
		// Reread here, so the value set in init is only a starting value; a disabled filter passes
		// every request on without looking at certificates.
		enableFilter = ApplicationValues.isFilterEnabled(fc.getFilterName());
		
		if (logger.isTraceEnabled()) {
			logger.trace("PKIFilter::doFilter this.enableFilter=" + enableFilter);
		}

		if (!enableFilter) {
			if (logger.isTraceEnabled()) {
				logger.trace("PKIFilter::doFilter chain.doFilter 1 ");
			}

			chain.doFilter(req, res);
			if (logger.isTraceEnabled()) {
				logger.trace("PKIFilter::doFilter exit 1 ");
			}
			return;
		}

		if (logger.isTraceEnabled()) {
			logger.trace(" PKI filter is enabled ");
		}

		// The bypass check comes before any certificate lookup, so listed addresses pass with no
		// remote user set by this filter.
		allowIP = ApplicationValues.getIBIInitParameter(PKIBypassIPStr);
		String remoteIP = req.getRemoteAddr();
		if (isAllowedAddress(allowIP, remoteIP))
		{
			if (logger.isTraceEnabled()) {
				logger.trace(" The remote ip address " + remoteIP + " is included in PKI filter's IP bypass list ");
			}
			if (logger.isTraceEnabled()) {
				logger.trace("PKIFilter::doFilter chain.doFilter 2 ");
			}
			chain.doFilter(req, res);
			if (logger.isTraceEnabled()) {
				logger.trace("PKIFilter::doFilter exit 2 ");
			}
			return;
		}

		if (logger.isTraceEnabled()) {
			logger.trace("PKIFilter::doFilter attributeName ");
		}

		// Standard servlet attribute in which the container stores the client certificate chain.
		String attributeName = "javax.servlet.request.X509Certificate";
		Object certAttribute = req.getAttribute(attributeName);
		String trustedLogonUserId=null;
		// For a chain the first element is used, which the servlet specification defines as the
		// client's own certificate; a single certificate object is also accepted. Any other type,
		// or no attribute, leaves the user id null and ends in 403.
		if (certAttribute instanceof X509Certificate[]) {
		    Certificate[] certificates = (Certificate[]) certAttribute;
		    trustedLogonUserId = retrieveUserIdFromCert(certificates[0]);
		}
		else if (certAttribute instanceof X509Certificate)
		{
			trustedLogonUserId = retrieveUserIdFromCert(certAttribute);
		}
		else {
			if (logger.isTraceEnabled()) {
				if (certAttribute != null) {
					logger.trace(" Client Certificate Attribute "
						+ attributeName + ", " + "type \""
						+ certAttribute.getClass().getName()
						+ "\":\n" + certAttribute);
				} else {
					logger.trace(attributeName
							+ " attribute not set");
				}
			}
		}

		// An empty id is rejected the same as a null one.
		if (trustedLogonUserId!= null && trustedLogonUserId.length() != 0) {
			IBRequestWrapper truestedLogonRequest = new IBRequestWrapper((HttpServletRequest)req);
			truestedLogonRequest.setRemoteUser(trustedLogonUserId);
			if (logger.isTraceEnabled()) {
				logger.trace("PKIFilter::doFilter chain.doFilter Line 204 ");
			}

			chain.doFilter(truestedLogonRequest, res);
			if (logger.isTraceEnabled()) {
				logger.trace("PKIFilter::doFilter exit 3");
			}
			return;
		} else {
			HttpServletResponse response = (HttpServletResponse) res;
		    // The chain is not called on this path, so no downstream filter or servlet runs for
		    // the request.
		    response.sendError(HttpServletResponse.SC_FORBIDDEN);
		    if (logger.isTraceEnabled()) {
		    	logger.trace("PKIFilter::doFilter exit HttpServletResponse.SC_FORBIDDEN" );
		    }
		    
		    return;
		}
	}
	
	private static boolean isAllowedAddress(final String addressList, final String remoteIP) {
		if (addressList == null || remoteIP == null || remoteIP.length() == 0) {
			return false;
		}
		StringTokenizer st = new StringTokenizer(addressList, ",; \t\r\n");
		while (st.hasMoreTokens()) {
			if (remoteIP.equals(st.nextToken())) {
				return true;
			}
		}
		return false;
	}

	private String retrieveUserIdFromCert(final Object certificate) {
		if (logger.isTraceEnabled()) {
			logger.trace("PKIFilter::retrieveUserIdFromCert enter " );
		}

		String userIdStr = null;
		
		// The source is read again on each call; a null or unrecognised value matches none of the
		// three branches and leaves the id null.
		PKI_userid_source =  ApplicationValues.getIBIInitParameter(PKIOptionParameter);
		if (certificate instanceof X509Certificate) {
		        X509Certificate cert = (X509Certificate) certificate;
			if ( TRUSTEDLOGONOPTION1.equalsIgnoreCase(PKI_userid_source)) { 
				Principal subject = cert.getSubjectDN();
			    if (subject != null) {
			    	// With the subject option the whole distinguished name string becomes the user
			    	// id.
			    	userIdStr = subject.toString();
			    }
			}
			else if ( TRUSTEDLOGONOPTION2.equalsIgnoreCase(PKI_userid_source)) {
				String[] commonNames = PKIFilter.getCNs(cert);
				if (commonNames != null ) {
					userIdStr = commonNames[0];    // use the first CN found in the subject
				}
			}
			else if ( TRUSTEDLOGONOPTION3.equalsIgnoreCase(PKI_userid_source)) {
				userIdStr = PKIFilter.getUPNNameDynamically(cert);
			    }

			if (logger.isTraceEnabled()) {
				logger.trace(" Remote User ID is found in the client X509 certificate"
						+ "; user id is " + userIdStr);
				logger.trace(cert.toString());
			}
		}
		else
		{
			Certificate cert = (Certificate) certificate;
			if (logger.isTraceEnabled()) {
				logger.trace(" Subject/CN/UPN can not be found in the client X509 certificate");
				logger.trace(cert.toString());
			}
		}
		if (logger.isTraceEnabled()) {
			logger.trace("PKIFilter::retrieveUserIdFromCert exit" );
		}

		return userIdStr;
   }

    /**
     * Retrieves the CNs from the principal
     */
    public static String[] getCNs(X509Certificate cert) {
        // Splits the subject's X.500 string on commas and keeps the text after "CN=" in each
        // token, in order; e.g. "CN=jdoe, OU=Users, O=Example" gives ["jdoe"]. Returns null rather
        // than an empty array when no CN is present, which is what the caller checks.
        LinkedList<String> CNList = new LinkedList<String>();
        String principal = cert.getSubjectX500Principal().toString();
        StringTokenizer st = new StringTokenizer(principal, ",");
        while (st.hasMoreTokens()) {
            String tok = st.nextToken();
            int x = tok.indexOf("CN=");
            if (x >= 0) {
                CNList.add(tok.substring(x + 3));
            }
        }

        if (!CNList.isEmpty()) {
            return CNList.toArray(new String[0]);
        }
        return null;
    }
    
	/**
	 * Returns the UPN name from the first otherName entry of the certificate's subject alternative names.
	 * 
	 * Bouncy Castle classes are loaded by reflection, so there is no compile time dependency on Bouncy Castle;
	 * the Bouncy Castle JAR file is still needed at runtime. Returns null if no such entry exists or the
	 * name can not be read.
	 */
	public static String getUPNNameDynamically(X509Certificate cert) {
		try {
	        Collection<List<?>> altNames = cert.getSubjectAlternativeNames();
	        if (altNames == null) {
	            return null;
	        }
	        for (List<?> altName : altNames) {
	            Integer no = (Integer) altName.get(0);
	            // Only the first otherName entry is decoded: its value is the DER-encoded
	            // OtherName, read as a sequence whose element at index 1 is the tagged value,
	            // unwrapped and then read as a UTF-8 string.
	            if (no.intValue() == OTHERNAME_ID) {
					byte[] apunvalue = (byte[])altName.get(1);
					Class<?> ASN1InputStreamDef = Class.forName("org.bouncycastle.asn1.ASN1InputStream");
					Constructor<?> ASN1InputStreamConstructor = ASN1InputStreamDef.getConstructor(InputStream.class);
					Object asn1InputStream = ASN1InputStreamConstructor.newInstance(new ByteArrayInputStream(apunvalue));
					// A null parameter type array makes getMethod look up the no-argument method.
					Class<?>[] nullParameters = null;
					Method readObjectMethod = ASN1InputStreamDef.getMethod("readObject", nullParameters);
					Object asn1Object = readObjectMethod.invoke(asn1InputStream); 
					Class<?> ASN1SequenceDef = Class.forName("org.bouncycastle.asn1.ASN1Sequence");
					Method getInstanceMethod = ASN1SequenceDef.getMethod("getInstance", Object.class);
					Object asn1Sequence = getInstanceMethod.invoke(null, asn1Object);
					Method getObjectAtMethod = ASN1SequenceDef.getMethod("getObjectAt", int.class);
					Object taggedElement = getObjectAtMethod.invoke(asn1Sequence, 1); 
					Class<?> ASN1TaggedObjectDef = Class.forName("org.bouncycastle.asn1.ASN1TaggedObject");
					Method getObjectMethod = ASN1TaggedObjectDef.getMethod("getObject", nullParameters);
					Object taggedObject = getObjectMethod.invoke(taggedElement);
					Class<?> DERUTF8StringDef = Class.forName("org.bouncycastle.asn1.DERUTF8String");
					Class<?>[] parameterTypes = {ASN1TaggedObjectDef, boolean.class};
					Method getInstanceUtf8Method = DERUTF8StringDef.getMethod("getInstance", parameterTypes);
					Object[] argObjects = {taggedObject, Boolean.FALSE };
					Object utf8String = getInstanceUtf8Method.invoke(null, argObjects); 
					Method getStringMethod = DERUTF8StringDef.getMethod("getString", nullParameters);
					return (String) getStringMethod.invoke(utf8String);
	           }
	       }
	        
	          return null;
		}
		catch(ClassNotFoundException e) {
			// Missing Bouncy Castle classes at runtime are logged and give null, so the upn source
			// then ends in 403 unless the address is bypassed.
			logger.error("Error in loading Bouncy Castle classes; Please add Bouncy Castle jar into lib folder " + e.getLocalizedMessage(), e);
		    logger.error("Error on getting Alt Name as a Principal User Name (UPN)");
            return null;
		}
		catch(Exception e) {
		    // Any other failure, such as an entry with an unexpected structure or a failed cast,
		    // also gives null.
		    logger.error("Error on getting Alt Name as a Principal User Name (UPN): " + e.getLocalizedMessage(), e);
            return null;
	    }
	}    
}
