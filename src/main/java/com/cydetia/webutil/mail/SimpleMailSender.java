package com.cydetia.webutil.mail;

import com.cydetia.common.ApplicationValueNames;
import com.cydetia.common.ApplicationValues;
import com.cydetia.ibfs.error.IBFSErrors;
import com.cydetia.ibfs.error.IBFSException;
import com.cydetia.util.StringEscapeUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;
import javax.mail.util.ByteArrayDataSource;

import org.apache.log4j.Logger;

/**
 * A simple email client. The implementation uses SMTP with the following
 * steps: <br>
 * <br>
 * 1. Prepare and retrieve desired mail-server properties from the getProperties
 * method. <br>
 * 2. Create a Session object from the properties. <br>
 * 3. Construct a MimeMessage object receiving from, to, cc, bcc and references,
 * etc. <br>
 * 4. Get a Transport instance from the Session instance. <br>
 * 4.1 If authentication is done, connect to the server using the
 * username/password and send the message. <br>
 * 4.2 If no authentication is required, call the static send method to send
 * message. <br>
 * 5. Close the Transport instance. <br>
 * <br>
 * Note: The implementation class breaks down the efforts into several
 * mini-steps to become more granular tested with expected results. Please be
 * noted: if CC, BCC addresses are provided, they might not be delivered to the
 * destination server, but the source server or any step in between will still
 * mark them as co-recipients in the message.
 * 
 * 
 * 
 */
public class SimpleMailSender {
	/**
	 * Log messages use the prefix IBFSSimpleMailSender, not this class name.
	 */
	private static final Logger logger = Logger.getLogger(SimpleMailSender.class);
	public static final String DEFAULT_CONNECTION_TIMEOUT_MILLI_SECONDS = "20000";
	public static final String DEFAULT_CHARSET = "UTF-8";
	public static final String DEFAULT_TRANSPORT_PROTOCOL = "smtp";
	
	private String from = "";
	private String fromName = "";
	private String[] to;
	private String[] cc;
	private String[] bcc;
	private String subject = "";
	private String body = "";
	/**
	 * Blank host, port, username and password are filled from the application init parameters in
	 * send.
	 */
	private String host = "";
	private String port = "";
	private String username = "";
	private String password = "";
	private String protocol = DEFAULT_TRANSPORT_PROTOCOL;
	private String charset = DEFAULT_CHARSET;
	/**
	 * Milliseconds as a string, passed as is to mail.<protocol>.connectiontimeout.
	 */
	private String connectionTimeout = DEFAULT_CONNECTION_TIMEOUT_MILLI_SECONDS;
	
	/**
	 * Send this mail using the specified values.
	 */
	public void send() throws IBFSException {
		// Null or whitespace values are replaced by init parameters. The result is written back
		// into the fields, so a later send on the same object reuses it.
		if (host == null || host.trim().length() == 0) {
			host = ApplicationValues.getIBIInitParameter(ApplicationValueNames.IBI_EMAIL_SERVER);
		}
		if (port == null || port.trim().length() == 0) {
			port = ApplicationValues.getIBIInitParameter(ApplicationValueNames.IBI_EMAIL_SERVER_PORT);
		}
		if (username == null || username.trim().length() == 0) {
			username = ApplicationValues.getIBIInitParameter(ApplicationValueNames.IBI_EMAIL_SMTP_USER);
		}
		if (password == null || password.trim().length() == 0) {
			password = ApplicationValues.getIBIInitParameter(ApplicationValueNames.IBI_EMAIL_SMTP_PASS);
		}
		
		// Host and port must both be present after the fallback. Port has no built-in default.
		if (host == null || host.trim().length() == 0
				|| port == null || port.trim().length() == 0) {
			logger.warn(ApplicationValueNames.IBI_EMAIL_SERVER + " is not configured.");
			throw new IBFSException(IBFSErrors.ERROR_MAIL_SERVER_NOT_CONFIGURED);
		}
		
		// make sure minimal length
		if (from == null || from.trim().length() == 0 || to == null
				|| to.length == 0 || subject == null
				|| subject.trim().length() == 0 || body == null
				|| body.trim().length() == 0)
			throw new IBFSException(IBFSErrors.ERROR_SEND_MAIL_MISSING_MINIMAL_REQUIRED_FIELDS);

		// if we have a username, presume that we'll need to authenticate
		boolean shouldAuthenticate = true;
		if (username == null || username.trim().length() == 0)
			shouldAuthenticate = false;
		// A blank username turns off both STARTTLS and auth in the properties and sends through
		// the static Transport.send.
		Properties aProperties = getProperties(shouldAuthenticate);
		Session aSession = Session.getInstance(aProperties);
		MimeMessage msg = createMessage(aSession);
		Transport aTransport = getTransportObj(aSession);
		if (aTransport != null) {
			try {
				if (shouldAuthenticate) {
					// The credentials are used only on this path. getAllRecipients covers TO, CC
					// and BCC, so BCC addresses are delivered as well.
					aTransport.connect(host, username, password);
					aTransport.sendMessage(msg, msg.getAllRecipients());
				} else {
					// The static send opens its own connection from the session's properties, so
					// aTransport is only closed on this path.
					Transport.send(msg);
				}
			} catch (MessagingException e) {
				logger.error("IBFSSimpleMailSender failed to send a message: " + e.getLocalizedMessage());
				throw new IBFSException(IBFSErrors.ERROR_SEND_MAIL_FAILED, e);
			} finally {
				// A failure on close is also reported as a send failure. If the try block already
				// threw, this exception replaces that one.
				try {
					aTransport.close();
				} catch (MessagingException e) {
					logger.error("IBFSSimpleMailSender failed to send a message: " + e.getLocalizedMessage());
					throw new IBFSException(IBFSErrors.ERROR_SEND_MAIL_FAILED, e);
				}
			}
		} else {
			logger.error("IBFSSimpleMailSender failed to create a Transport object.");
			throw new IBFSException(IBFSErrors.ERROR_SEND_MAIL_FAILED);
		}
	}

	/**
	 * A package-visible method to create a MimeMessage object as owned by the
	 * session.
	 * 
	 * @param aSession
	 *            javax.mail.Session instance
	 * @return javax.mail.MimeMessage instance
	 * @throws IBFSException 
	 */
	MimeMessage createMessage(Session aSession) throws IBFSException {
		// Invalid addresses are dropped, so the message may have fewer recipients than were given.
		// The CC and BCC headers are set only for non-null arrays.
		InternetAddress[] toAddrs, ccAddrs, bccAddrs;
		toAddrs = extactGoodAddresses(to);
		ccAddrs = extactGoodAddresses(cc);
		bccAddrs = extactGoodAddresses(bcc);
		MimeMessage msg = new MimeMessage(aSession);
		try {
			// The display name is used only when it is not blank. If its encoding is unsupported,
			// the bare address is used instead of failing.
			if(fromName != null && fromName.trim().length() != 0) {
				InternetAddress addr;
				try {
					 addr = new InternetAddress(from, fromName.trim());
				} catch (UnsupportedEncodingException e) {
					logger.info("IBFSSimpleMailSender failed to construct a MimeMessage: " + e.getLocalizedMessage());
					addr = new InternetAddress(from);
				}
				msg.setFrom(addr);
			} else {
				InternetAddress addr = new InternetAddress(from);
				msg.setFrom(addr);
			}
			msg.setRecipients(Message.RecipientType.TO, toAddrs);
			if (ccAddrs != null)
				msg.setRecipients(Message.RecipientType.CC, ccAddrs);
			if (bccAddrs != null)
				msg.setRecipients(Message.RecipientType.BCC, bccAddrs);
			// Maps the Java charset name to its MIME name for both the subject and the
			// Content-Type.
			String mimeCharset = MimeUtility.mimeCharset(charset);
			msg.setSubject(StringEscapeUtils.replaceCRLF(subject), mimeCharset);
			try {
				// The body is always sent as text/html in the chosen charset.
				msg.setDataHandler(new DataHandler(new ByteArrayDataSource(body,
				        "text/html; charset=" + mimeCharset)));
			}catch (IOException e) {
				logger.error("IBFSSimpleMailSender failed to construct a MimeMessage: " + e.getLocalizedMessage());
				throw new IBFSException(IBFSErrors.ERROR_SEND_MAIL_FAILED, e);
			}
			// The sent date is the time the message was built, not the time it was handed to the
			// server.
			msg.setSentDate(new Date());
		} catch (MessagingException e) {
			logger.error("IBFSSimpleMailSender failed to construct a MimeMessage: " + e.getLocalizedMessage());
			throw new IBFSException(IBFSErrors.ERROR_SEND_MAIL_FAILED, e);
		}
		return msg;
	}

	/**
	 * A package-visible method to create a Properties object with the transport
	 * protocol and its host, port, starttls, auth and connection timeout
	 * settings taken from the enclosing object's properties.
	 * 
	 * @return a Properties object.
	 */
	Properties getProperties(boolean shouldAuthenticate) {
		// Keys are built from protocol, so a protocol of smtps gives mail.smtps.host,
		// mail.smtps.port and so on. STARTTLS and auth are both tied to shouldAuthenticate.
		Properties props = new Properties();
		props.put("mail.transport.protocol", protocol); 
		props.put("mail." + protocol + ".host", host);
		props.put("mail." + protocol + ".port", port);
		props.put("mail." + protocol + ".starttls.enable", shouldAuthenticate?"true":"false"); 
		props.put("mail." + protocol + ".auth", shouldAuthenticate?"true":"false"); 
		props.put("mail." + protocol + ".connectiontimeout", connectionTimeout); 
		return props;
	}

	/**
	 * A static helper method to create a Transport object from the session to
	 * send this mail with.
	 * 
	 * @param aSession
	 * @return a Transport object created by aSession.
	 * @throws IBFSException 
	 */
	static Transport getTransportObj(Session aSession) throws IBFSException {
		Transport aTransport = null;
		try {
			aTransport = aSession.getTransport();
		} catch (NoSuchProviderException e) {
			logger.error("IBFSSimpleMailSender failed to create a Transport object: " + e.getLocalizedMessage());
			throw new IBFSException(IBFSErrors.ERROR_SEND_MAIL_FAILED, e);
		}
		return aTransport;
	}

	/**
	 * A static helper method to parse out valid email addresses from an input
	 * string array of addresses. Invalid input addresses are to be ignored.
	 * 
	 * @param emailAddr
	 *            The email address strings to check
	 * @return An InternetAddress array contains valid addresses.
	 */
	static InternetAddress[] extactGoodAddresses(String[] emailAddr) {
		// A null array returns null, which createMessage uses to skip the header. Otherwise only
		// the addresses that parse in strict mode are returned, in input order: three inputs with
		// one bad address give an array of two.
		if (emailAddr == null)
			return null;
		// The array is sized for every input and then copied down to the count of good addresses.
		InternetAddress[] temp = new InternetAddress[emailAddr.length];
		int counter = 0;
		for (int i = 0; i < emailAddr.length; i++) {
			try {
				InternetAddress next = new InternetAddress(StringEscapeUtils.replaceCRLF(emailAddr[i]),
						true);
				temp[counter] = next;
				counter++;
			} catch (AddressException e) {
				// Each rejected address is logged and then skipped.
				if(logger.isEnabledFor(org.apache.log4j.Level.WARN)){
					logger.warn("IBFSSimpleMailSender ignored an invalid email address: [" + emailAddr[i] + "].");
				}
			}						
		}
		InternetAddress[] goodAddrs = new InternetAddress[counter];
		System.arraycopy(temp, 0, goodAddrs, 0, counter);
		return goodAddrs;
	}

	/**
	 * Returns from.
	 */
	public String getFrom() {
		return from;
	}

	/**
	 * Sets from.
	 * 
	 * @param from
	 *            The from to set
	 */
	public void setFrom(String from) {
		this.from = from;
	}

	/**
	 * Returns to.
	 */
	public String[] getTo() {
		return to;
	}

	/**
	 * Sets to.
	 * 
	 * @param to
	 *            The to to set
	 */
	public void setTo(String[] to) {
		this.to = to;
	}

	/**
	 * Returns cc.
	 */
	public String[] getCc() {
		return cc;
	}

	/**
	 * Sets cc.
	 * 
	 * @param cc
	 *            The cc to set
	 */
	public void setCc(String[] cc) {
		this.cc = cc;
	}

	/**
	 * Returns bcc.
	 */
	public String[] getBcc() {
		return bcc;
	}

	/**
	 * Sets bcc.
	 * 
	 * @param bcc
	 *            The bcc to set
	 */
	public void setBcc(String[] bcc) {
		this.bcc = bcc;
	}
	

	/**
	 * Returns subject.
	 */
	public String getSubject() {
		return subject;
	}

	/**
	 * Sets subject.
	 * 
	 * @param subject
	 *            The subject to set
	 */
	public void setSubject(String subject) {
		this.subject = subject;
	}

	/**
	 * Returns body.
	 */
	public String getBody() {
		return body;
	}

	/**
	 * Sets body.
	 * 
	 * @param body
	 *            The body to set
	 */
	public void setBody(String body) {
		this.body = body;
	}
	
	/**
	 * Get the SMTP connection timeout in milli seconds.
	 * 
	 * @return the connectionTimeout
	 */
	public String getConnectionTimeout() {
		return connectionTimeout;
	}

	/**
	 * Set the desired SMTP connection timeout in milli seconds.
	 * 
	 * @param connectionTimeout the connectionTimeout to set
	 */
	public void setConnectionTimeout(String connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	/**
	 * Returns host.
	 */
	public String getHost() {
		return host;
	}

	/**
	 * Sets host.
	 * 
	 * @param host
	 *            The host to set
	 */
	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * Returns port.
	 */
	public String getPort() {
		return port;
	}

	/**
	 * Sets port.
	 * 
	 * @param port
	 *            The port to set
	 */
	public void setPort(String port) {
		this.port = port;
	}

	/**
	 * Returns username.
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * Sets username.
	 * 
	 * @param username
	 *            The username to set
	 */
	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * Returns password.
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Sets password.
	 * 
	 * @param password
	 *            The password to set
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @return the charset
	 */
	public String getCharset() {
		return charset;
	}

	/**
	 * @param charset
	 *            the charset to set
	 */
	public void setCharset(String charset) {
		this.charset = charset;
	}
	
	/**
	 * @return the fromName
	 */
	public String getFromName() {
		return fromName;
	}

	/**
	 * @param fromName
	 *            the fromName to set
	 */
	public void setFromName(String fromName) {
		this.fromName = fromName;
	}

	/**
	 * @return the protocol
	 */
	public String getProtocol() {
		return protocol;
	}

	/**
	 * @param protocol the protocol to set
	 */
	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

}
