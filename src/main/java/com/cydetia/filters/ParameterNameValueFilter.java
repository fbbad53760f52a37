/*
 * Servlet filter that checks each request parameter value, and the request url itself, before the
 * request goes further down the chain. applicationValueStateChange rebuilds the validator and
 * fixes the default action, error response and header output; a request parameter may pick a
 * different action for one request, and the command with the higher level wins. performFilter
 * builds one VarState per request and runs each name/value pair through the ValidateInterface,
 * collecting failures. It then either passes the request on, rejects it with an error status or
 * redirect, or answers with an XHTML or JSON report whose messages come from a resource bundle.
 * For some urls, values are decoded again from the raw query string before they are checked.
 */
package com.cydetia.filters;

import com.cydetia.json.JSONArray;
import com.cydetia.json.JSONException;
import com.cydetia.json.JSONObject;
import com.cydetia.logging.utils.LogUtils;
import com.cydetia.resourceutil.IbiResourceBundle;
import com.cydetia.util.PathTraversal;
import com.cydetia.util.StringEscapeUtils;
import com.cydetia.valuevalidation.Validate;
import com.cydetia.valuevalidation.ValidateInterface;
import com.cydetia.valuevalidation.objects.ForceFail;
import com.cydetia.valuevalidation.objects.Item;
import com.cydetia.valuevalidation.objects.ValidationResult;
import com.cydetia.valuevalidation.objects.VarState;
import com.cydetia.valuevalidation.objects.Variable;
import com.cydetia.valuevalidation.util.EncodeDecode;
import com.cydetia.valuevalidation.util.ValidateUtil;
import com.cydetia.valuevalidation.validators.ExceptionThrownValidator;
import com.cydetia.valuevalidation.validators.Validator;
import com.cydetia.web.res.ResourceBundleBean;
import com.cydetia.web.servlet.IBIFilterBase;

import ibi.nls.IBInls;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Instance settings below are rewritten by applicationValueStateChange and read by each call to
 * performFilter.
 */
public class ParameterNameValueFilter extends IBIFilterBase {

	public ParameterNameValueFilter() {
		super();
	}

	/**
	 * Logging object
	 */
	protected final transient Log logger = LogFactory.getLog(ParameterNameValueFilter.class);

	private static final int DEFAULT_HTTP_RETURN_CODE = HttpServletResponse.SC_BAD_REQUEST;// 400

	private static final String IBIVAL_returnmode = "IBIVAL_returnmode";

	private int totalCountOfValues = 0;

	/**
	 * Host of the first request that gets past the validator check; a malformed request URL leaves
	 * it null, so the next request tries again.
	 */
	private String thisMachinesUrl;

	/**
	 * Null when initValidate failed; performFilter then checks nothing and passes every request
	 * straight on.
	 */
	private ValidateInterface validate;

	private static final String resourceBundle = "com.cydetia.intl.valuevalidation.valuevalidation_Resources";
	private static final String DefaultKey = "valuevalidation.defaultStr";
	/**
	 * Message suffixes looked up for each failure; each one becomes a JSON field, an XML
	 * attribute, a piece of the HTML body and a response header.
	 */
	private static final String[] PropertyFields = new String[] { "text", "title" };

	private boolean addNamesAsHeaders = false;
	/**
	 * Status passed to sendError; applicationValueStateChange never leaves it below 300.
	 */
	private int returnCode = DEFAULT_HTTP_RETURN_CODE;
	/**
	 * When non-null, ENFORCE and TERMINATE failures redirect here instead of sending returnCode.
	 */
	private String redirectUrl = null;
	/**
	 * Parsed from Terminate_Attempts; -1 when that setting is missing or not a number.
	 */
	private int maxFailures = -1;

	/**
	 * Where a Command may come from: URL is the IBIVAL_returnmode request parameter, CONFIG is the
	 * Action filter setting.
	 */
	private static class ChangedAllowed {
		private enum AllowedInMode {
			URL, CONFIG,;
		};

		public static final EnumSet<AllowedInMode> AllowedInModeANYWHERE = EnumSet.of(AllowedInMode.URL, AllowedInMode.CONFIG);
		public static final EnumSet<AllowedInMode> AllowedInModeURL = EnumSet.of(AllowedInMode.URL);
		/**
		 * A null set, so doesAllowedInContain has to test for it before calling contains.
		 */
		public static final EnumSet<AllowedInMode> AllowedInModeNOWHERE = null;
	};

	/**
	 * Actions on validation failure. performFilter keeps whichever of the configured and request
	 * commands has the higher level, so the request cannot pick a command of lower level than the
	 * configured one.
	 */
	private enum Command {
		unset(-1, ChangedAllowed.AllowedInModeNOWHERE),

		LOG(0, ChangedAllowed.AllowedInModeANYWHERE),
		ENFORCE(5, ChangedAllowed.AllowedInModeANYWHERE),
		TERMINATE(6, ChangedAllowed.AllowedInModeANYWHERE),
		XMLENFORCE(3, ChangedAllowed.AllowedInModeANYWHERE),
		/**
		 * Test modes may only come from the request; a configured XMLTEST resolves to unset and
		 * then to LOG.
		 */
		XMLTEST(3, ChangedAllowed.AllowedInModeURL),
		JSONENFORCE(3, ChangedAllowed.AllowedInModeANYWHERE),
		JSONTEST(3, ChangedAllowed.AllowedInModeURL),
		;

		int level;
		EnumSet<ChangedAllowed.AllowedInMode> allowedInSet;

		Command(int level, EnumSet<ChangedAllowed.AllowedInMode> allowedWhere) {
			this.allowedInSet = allowedWhere;
			this.level = level;
		}

		public boolean doesAllowedInContain(ChangedAllowed.AllowedInMode where) {
			if (where == null) {
				return false;
			}
			if (this.allowedInSet == ChangedAllowed.AllowedInModeNOWHERE) {
				return false;
			}
			return this.allowedInSet.contains(where);
		}

		/**
		 * Null input gives defaultCommand. "XML" and "XMLEXECUTE" map to XMLENFORCE and
		 * "JSONEXECUTE" to JSONENFORCE, all ignoring case; anything else must match a constant
		 * name in upper case, or it stays unset and is logged. Example: "jsontest" read from the
		 * request gives JSONTEST, but read from CONFIG it is not allowed and gives unset.
		 */
		private static Command getCommand(String str, ChangedAllowed.AllowedInMode where, Command defaultCommand, Log logger) {
			Command rtn = unset;
			if (str == null) {
				rtn = defaultCommand;
			} else {
				if (str.equalsIgnoreCase("XML") || str.equalsIgnoreCase("XMLEXECUTE")) {
					rtn = XMLENFORCE;
				} else if (str.equalsIgnoreCase("JSONEXECUTE")) {
					rtn = JSONENFORCE;
				} else {
					try {
						rtn = Enum.valueOf(Command.class, str.toUpperCase());
					} catch (IllegalArgumentException e) {
						logger.info("Value of Command is invlaid '" + LogUtils.makeSafeToLog(str, 1024) + "' Setting to Default");
					}
				}
			}
			// unset itself has a null set, so an explicit "unset" string also returns unset.
			if (rtn.doesAllowedInContain(where)) {
				return rtn;
			}
			return unset;
		}
	}

	private static final Command DefaultCommand = Command.LOG;

	private Command actionOnError = Command.LOG;

	@Override
	public void applicationValueStateChange() {
		super.applicationValueStateChange();
		// restart after state change...
		initValidate();
		// Each setting is read again on every state change; null values take the defaults below.
		String ActionStr = getFilterNameVar("Action");
		String Terminate_AttemptsStr = getFilterNameVar("Terminate_Attempts");
		String Error_ResponseStr = getFilterNameVar("Error_Response");
		String Respone_Header = getFilterNameVar("Response_Header");

		this.maxFailures = -1;
		// parseInt(null) also throws NumberFormatException, so a missing setting leaves -1.
		try {
			this.maxFailures = Integer.parseInt(Terminate_AttemptsStr);
		} catch (NumberFormatException e) {
		}

		// Headers are on by default; a present value other than a case-insensitive "true" turns
		// them off.
		this.addNamesAsHeaders = true;
		if (Respone_Header != null) {
			this.addNamesAsHeaders = Boolean.parseBoolean(Respone_Header);
		}

		this.returnCode = DEFAULT_HTTP_RETURN_CODE;
		this.redirectUrl = null;
		// Blank keeps 400; a number becomes the status; any other text is used as a redirect URL
		// and 400 is kept. Example: "503" gives 503, "/err.html" redirects.
		if (Error_ResponseStr == null || Error_ResponseStr.trim().length() == 0) {

		} else {
			try {
				this.returnCode = Integer.parseInt(Error_ResponseStr);
			} catch (NumberFormatException ex) {
				this.returnCode = DEFAULT_HTTP_RETURN_CODE;
				this.redirectUrl = Error_ResponseStr;
			}
		}
		// Codes in the success range are refused, so "200" ends up as 400.
		if (this.returnCode < 300) {
			this.returnCode = DEFAULT_HTTP_RETURN_CODE;
		}

		Command tempCommand = Command.getCommand(ActionStr, ChangedAllowed.AllowedInMode.CONFIG, DefaultCommand, logger);
		// An action that is unknown, or allowed only from the request, falls back to LOG.
		if (tempCommand == Command.unset) {
			logger.info(getFilterNameVarName("Action") + " not one of LOG,ENFORCE,TERMINATE,XMLEXECUTE,JSONEXECUTE");
			tempCommand = DefaultCommand;
		}
		this.actionOnError = tempCommand;
	}

	@Override
	public void init(FilterConfig filterConfig) {
		super.init(filterConfig);
		if (logger.isTraceEnabled()) {
			logger.trace("ParameterNameValueFilter::init:");
		}
	}

	/**
	 * On any failure the field is set to null, which turns validation off until the next state
	 * change.
	 */
	private void initValidate() {
		// Initialize the API to be used
		try {
			Validate validate = new Validate();
			validate.init();
			this.validate = validate;
		} catch (Exception e) {
			this.validate = null;
			logger.error("can't create validate");
			logger.error(e.toString());
		}
		if (logger.isTraceEnabled()) {
			logger.trace("ParameterNameValueFilter::initValidate:  this.validate=" + this.validate);
		}
	}

	/**
	 * Picks the effective command, validates every parameter value, and then, by command and
	 * failures, either chains on, rejects the request, or writes a report instead of calling the
	 * chain.
	 */
	public void performFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {

		// If no Validate - Just Chain to next Filter
		if (validate == null) {
			if (logger.isTraceEnabled()) {
				logger.trace("ParameterNameValueFilter::performFilter: chain.doFilter enter 1 this.validate=" + validate);
			}
			chain.doFilter(req, res);
			if (logger.isTraceEnabled()) {
				logger.trace("ParameterNameValueFilter::performFilter: chain.doFilter exit 1");
			}
			return;
		}
		if (logger.isTraceEnabled()) {
			logger.trace("ParameterNameValueFilter::performFilter: chain.doFilter enter 2");
		}

		// Move the request and response to something we know
		HttpServletRequest request = (HttpServletRequest) req;

		// getSession(false) never creates a session; only an existing session's ForceFail can
		// force failures.
		ForceFail forceFail = request.getSession(false) == null ? null : (ForceFail) request.getSession(false).getAttribute("com_cydetia_valuevalidation_objects_ForceFail");

		Command tempCommand = Command.getCommand(request.getParameter(IBIVAL_returnmode), ChangedAllowed.AllowedInMode.URL, DefaultCommand,
				logger);
		Command runtimeCommand;
		// Ties go to the request command. Example: configured ENFORCE (5) with request XMLTEST (3)
		// keeps ENFORCE; configured XMLENFORCE (3) with request JSONTEST (3) gives JSONTEST.
		if (this.actionOnError.level > tempCommand.level) {
			runtimeCommand = this.actionOnError;
		} else {
			runtimeCommand = tempCommand;
		}

		String RemoteAddr = request.getRemoteAddr();
		if (RemoteAddr == null) {
			RemoteAddr = "unknown";
		}

		String contextPath = request.getContextPath();

		if (this.thisMachinesUrl == null) {
			try {
				String requestURL = request.getRequestURL().toString();
				URL url = new URL(requestURL);
				this.thisMachinesUrl = url.getHost();
			} catch (MalformedURLException e1) {
			}
		}

		String url = requestedFileName(req);
		VarState.CSRFState cSRFState = VarState.CSRFState.NotTested;

		List<ValidationResult> failedList = new ArrayList<>();

		// request parameters to check
		Enumeration<String> parameterNames = req.getParameterNames();
		// Any exception in this block, including the two rethrown below, is caught by the outer
		// catch and becomes one synthetic failed result.
		try {

			try {
				PathTraversal.identifyPathTraversal(url);
			} catch (IOException ex) {
				if (logger.isTraceEnabled()) {
					logger.trace("ParameterNameValueFilter::performFilter: exit 2a IOException pathTraversal issue ", ex);
				}
				throw ex;
			}

			Variable.Methods methods;
			try {
				// An HTTP method with no matching Variable.Methods constant throws, so the request
				// is recorded as failed.
				methods = Variable.Methods.valueOf(request.getMethod().toUpperCase());
			} catch (IllegalArgumentException ex) {
				if (logger.isTraceEnabled()) {
					logger.trace("ParameterNameValueFilter::performFilter: exit 2b IllegalArgumentException ", ex);
				}
				throw ex;
			}

			VarState varState = new VarState(url, contextPath, methods, cSRFState);

			// Special Check if empty set of parameters
			if (!parameterNames.hasMoreElements()) {
				Item item = new Item("", "", varState);
				ValidationResult validationResult = new ValidationResult(item);
				boolean passed = false;{
					// A validator that throws counts as a failure; ExceptionThrownValidator is
					// recorded only if no failed validator was set already.
					try {
						passed = validate.validate(validationResult);
					} catch (Exception ex) {
						validationResult.setResult(ValidationResult.Result.Failed);
						passed = false;
						if (validationResult.getFailedValidator() == null) {
							validationResult.setFailedValidator(new ExceptionThrownValidator(ex));
						}
					}
				}
				if (!passed) {
					failedList.add(validationResult);
				}
			}

			while (parameterNames.hasMoreElements()) {
				String name = parameterNames.nextElement();
				// The mode parameter is input for this filter and is not itself validated.
				if (name.equals(IBIVAL_returnmode)) {
					continue;
				}
				// Each value of a repeated parameter is validated and reported on its own.
				String[] values = getParameterValues(request, name, url);
				for (int i = 0; i < values.length; i++) {
					Item item = new Item(name, values[i], varState);
					ValidationResult validationResult = new ValidationResult(item);
					boolean passed = false;{
						try {
							passed = validate.validate(validationResult);
						} catch (Exception ex) {
							validationResult.setResult(ValidationResult.Result.Failed);
							passed = false;
							if (validationResult.getFailedValidator() == null) {
								validationResult.setFailedValidator(new ExceptionThrownValidator(ex));
							}
						}
					}
					// A value that passed but is listed in the session's ForceFail is turned into
					// a failure, blamed on its first passed validator.
					if (passed && forceFail != null && forceFail.contains(item)) {
						List<Validator> list = validationResult.getPassedValidators();
						validationResult.setFailedValidator(list.get(0));
						passed = false;
					}
					if (!passed) {
						failedList.add(validationResult);
					}
				}
			}
		} catch (Exception ex) {
			// Synthetic result named "Exception", with a url of "Exception" and GET, whose
			// simpleReason is "Exception"; it is reported like any other failure.
			logger.error(ex.getMessage() == null ? "null message" : ex.getMessage(), ex);
			ValidationResult vr = new ValidationResult(new Item("Exception", "Exception", new VarState("Exception", contextPath, Variable.Methods.GET,
					VarState.CSRFState.NotTested))) {
				@Override
				public String simpleReason() {
					return "Exception";
				}
			};
			vr.setFailedValidator(new ExceptionThrownValidator(ex));
			failedList.add(vr);
		}

		if (!failedList.isEmpty()) {

			// Pairs of name and reason headers are numbered from 0 and URL-encoded as UTF-8; they
			// are added for every command, LOG included.
			if (this.addNamesAsHeaders) {
				int count = 0;
				for (ValidationResult validationResult : failedList) {
					((HttpServletResponse) res).addHeader("X-IBI-ValidationFailure-Name-" + count, URLEncoder.encode(validationResult.getItem().getName(),
							StandardCharsets.UTF_8.name()));
					((HttpServletResponse) res).addHeader("X-IBI-ValidationFailure-Reason-" + (count++),
							URLEncoder.encode(simpleReason(validationResult), StandardCharsets.UTF_8.name()));
				}
			}

			// TERMINATE is handled the same as ENFORCE here: the request is rejected and never
			// reaches the chain.
			if (runtimeCommand == Command.ENFORCE || runtimeCommand == Command.TERMINATE) {
				if (this.redirectUrl != null) {
					((HttpServletResponse) res).sendRedirect(this.redirectUrl);
				} else {
					((HttpServletResponse) res).sendError(this.returnCode);
				}
				if (logger.isTraceEnabled()) {
					logger.trace("ParameterNameValueFilter::performFilter:exit 2c");
				}
				return;
			}

			if (runtimeCommand == Command.XMLENFORCE) {
				sendHtml(request, (HttpServletResponse) res, failedList);
				if (logger.isTraceEnabled()) {
					logger.trace("ParameterNameValueFilter::performFilter:exit 2d");
				}
				return;
			}

			if (runtimeCommand == Command.JSONENFORCE) {
				sendJSON(request, (HttpServletResponse) res, failedList);
				if (logger.isTraceEnabled()) {
					logger.trace("ParameterNameValueFilter::performFilter:exit 2e");
				}
				return;
			}
		}

		// Test modes report even when nothing failed (passed true) and never pass the request on.
		if (runtimeCommand == Command.XMLTEST) {
			sendHtml(request, (HttpServletResponse) res, failedList);
			if (logger.isTraceEnabled()) {
				logger.trace("ParameterNameValueFilter::performFilter:exit 2f");
			}
			return;
		}

		if (runtimeCommand == Command.JSONTEST) {
			sendJSON(request, (HttpServletResponse) res, failedList);
			if (logger.isTraceEnabled()) {
				logger.trace("ParameterNameValueFilter::performFilter:exit 2g");
			}
			return;
		}

		// Chain processing pass request and response
		if (logger.isTraceEnabled()) {
			logger.trace("ParameterNameValueFilter::performFilter:chain.doFilter");
		}
		// Reached for LOG, or when nothing failed under an enforcing command.
		chain.doFilter(req, res);
		if (logger.isTraceEnabled()) {
			logger.trace("ParameterNameValueFilter::performFilter:exit 2h");
		}
	}

	/**
	 * Returns null if the bundle URL is malformed; getString then falls back to returning the bare
	 * lookup key.
	 */
	private IbiResourceBundle getIbiResourceBundle(HttpServletRequest request) {
		if (logger.isTraceEnabled()) {
			logger.trace("ParameterNameValueFilter::getIbiResourceBundle: enter");
		}
		IbiResourceBundle ibiResourceBundle;
		try {
			ibiResourceBundle = ResourceBundleBean.GetResourceBundle(this.fc.getServletContext(), request, resourceBundle);
		} catch (MalformedURLException e) {
			logger.error(LogUtils.makeSafeToLog(e, 4096));
			ibiResourceBundle = null;
		}
		if (logger.isTraceEnabled()) {
			logger.trace("ParameterNameValueFilter::getIbiResourceBundle: exit");
		}
		return ibiResourceBundle;
	}

	/**
	 * The report is sent with status 200 even when values failed. Headers are added before the
	 * body is written, because headers added after the response is committed are lost.
	 */
	private void sendHtml(HttpServletRequest request, HttpServletResponse response, List<ValidationResult> failedList) throws IOException {
		if (logger.isTraceEnabled()) {
			logger.trace("ParameterNameValueFilter::sendHtml: enter");
		}
		IbiResourceBundle ibiResourceBundle = getIbiResourceBundle(request);
		String html = getPrevalidateReturnTextHTML(failedList, request, ibiResourceBundle);
		response.setStatus(HttpServletResponse.SC_OK);
		response.setContentType("application/xhtml+xml");
		sendHeaders(response, failedList, ibiResourceBundle);
		response.getWriter().write(html);
		if (logger.isTraceEnabled()) {
			logger.trace("ParameterNameValueFilter::sendHtml: exit");
		}
	}

	private void sendJSON(HttpServletRequest request, HttpServletResponse response, List<ValidationResult> failedList) throws IOException {
		if (logger.isTraceEnabled()) {
			logger.trace("ParameterNameValueFilter::sendJSON: enter");
		}
		IbiResourceBundle ibiResourceBundle = getIbiResourceBundle(request);
		String json = getPrevalidateReturnTextJSON(failedList, request, ibiResourceBundle);
		// A JSON build error yields null, and the same failures are sent as the XHTML report
		// instead.
		if (json == null) {
			sendHtml(request, response, failedList);
			if (logger.isTraceEnabled()) {
				logger.trace("ParameterNameValueFilter::sendJSON: exit 1 (json == null) ");
			}
			return;
		}
		response.setStatus(HttpServletResponse.SC_OK);
		response.setContentType("text/javascript");
		sendHeaders(response, failedList, ibiResourceBundle);
		response.getWriter().write(json);
		if (logger.isTraceEnabled()) {
			logger.trace("ParameterNameValueFilter::sendJSON: exit 2");
		}
	}

	/**
	 * Never returns null, so URL-encoding the reason in performFilter always gets a string.
	 */
	private String simpleReason(ValidationResult validationResult) {
		String str = validationResult.simpleReason();
		if (str == null) {
			str = "unknown reason";
		}
		return str;
	}

	/**
	 * Looks up url.name.suffix, cutting the url back one '/' segment at a time, then tries the
	 * default key with the suffix, then the default key alone. Example: safe-named url "/a/b",
	 * name "x", suffix "text" tries "/a/b.x.text", "/a.x.text", "x.text", then the defaults.
	 */
	private String getString(IbiResourceBundle ibiResourceBundle, ValidationResult validationResult, String suffix) {
		if (logger.isTraceEnabled()) {
			logger.trace("ParameterNameValueFilter::getString: enter");
		}
		suffix = "." + suffix;
		String url = ValidateUtil.safeName(validationResult.getItem().getUrl());
		String name = ValidateUtil.safeName(validationResult.getItem().getName());
		String key = url + "." + name + suffix;
		// Without a bundle the full key is returned as the message text.
		if (ibiResourceBundle == null) {
			return key;
		}
		// walk up the url path until a matching key is found, then fall back to the defaults
		for (;;) {
			String lkey = (url.length() > 0 ? url + "." : "") + name + suffix;
			String rtn = getString(ibiResourceBundle, lkey);
			if (rtn != null) {
				return rtn;
			}
			int i = url.lastIndexOf('/');
			if (i < 0) {
				String str = getString(ibiResourceBundle, DefaultKey + suffix);
				if (str != null) {
					if (logger.isTraceEnabled()) {
						logger.trace("ParameterNameValueFilter::getString: exit 1");
					}
					return str;
				}

				if (logger.isTraceEnabled()) {
					logger.trace("ParameterNameValueFilter::getString: exit 2");
				}
				return getString(ibiResourceBundle, DefaultKey);
			}
			url = url.substring(0, i);
		}
	}

	/**
	 * Returns null for a missing key so the caller can try the next candidate.
	 */
	private String getString(IbiResourceBundle ibiResourceBundle, String key) {
		if (ibiResourceBundle.containsKey(key)) {
			return ibiResourceBundle.get_string(key);
		}
		return null;
	}

	/**
	 * The looked-up text is a MessageFormat pattern in which {0} is the safe parameter name and
	 * {1} the safe url.
	 */
	private String translate(IbiResourceBundle ibiResourceBundle, ValidationResult validationResult, String suffix) {
		if (logger.isTraceEnabled()) {
			logger.trace("ParameterNameValueFilter::translate");
		}
		String url = ValidateUtil.safeName(validationResult.getItem().getUrl());
		String name = ValidateUtil.safeName(validationResult.getItem().getName());
		String format = getString(ibiResourceBundle, validationResult, suffix);
		return MessageFormat.format(format, name, url);
	}

	/**
	 * Builds {"jsontype":"Prevalidate","passed":...,"failedVariables":[{name,text,title},...]};
	 * returns null on JSONException.
	 */
	private String getPrevalidateReturnTextJSON(List<ValidationResult> failedList, HttpServletRequest request, IbiResourceBundle ibiResourceBundle) {
		JSONObject json = new JSONObject();
		try {

			json.put("jsontype", "Prevalidate");

			// passed is the string "true" or "false", not a JSON boolean.
			json.put("passed", Boolean.toString(failedList.size() <= 0));

			JSONArray array = new JSONArray();
			json.put("failedVariables", array);
			for (ValidationResult validationResult : failedList) {

				JSONObject var = new JSONObject();
				var.put("name", validationResult.getItem().getName());
				for (String str : PropertyFields) {
					var.put(str, translate(ibiResourceBundle, validationResult, str));
				}
				array.put(var);
			}

			return json.toString();
		} catch (JSONException e) {
			logger.error(LogUtils.makeSafeToLog(e, 4096));
		}
		return null;
	}

	/**
	 * Attribute values are single-quoted and XML-escaped; header is false when the result is
	 * embedded in the XHTML page.
	 */
	private String getPrevalidateReturnTextXML(List<ValidationResult> failedList, HttpServletRequest request, IbiResourceBundle ibiResourceBundle,
			boolean header) {
		StringBuilder sb = new StringBuilder();

		if (header) {
			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append('\n');
		}
		sb.append("<Prevalidate>").append('\n');

		sb.append("<Status");
		sb.append(" passed='").append(Boolean.toString(failedList.size() <= 0)).append('\'');
		sb.append(" />").append('\n');

		sb.append("<FailedVariables>").append('\n');
		for (ValidationResult validationResult : failedList) {
			sb.append("<Variable ");

			sb.append(" name='").append(StringEscapeUtils.escapeXml(validationResult.getItem().getName())).append('\'');

			for (String str : PropertyFields) {
				sb.append(' ').append(str).append("='").append(StringEscapeUtils.escapeXml(translate(ibiResourceBundle, validationResult, str)))
						.append('\'');
			}

			sb.append(" />").append('\n');
		}
		sb.append("</FailedVariables>").append('\n');

		sb.append("</Prevalidate>").append('\n');
		return sb.toString();
	}

	/**
	 * The XML report is embedded in a script element with id ibi-XMLENFORCE, for scripts to read;
	 * the body repeats each failure as readable text.
	 */
	private String getPrevalidateReturnTextHTML(List<ValidationResult> failedList, HttpServletRequest request, IbiResourceBundle ibiResourceBundle) {
		StringBuilder sb = new StringBuilder();
		sb.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">")
				.append('\n');
		sb.append("<html xmlns=\"http://www.w3.org/1999/xhtml\">").append('\n');

		sb.append("<head>").append('\n');
		sb.append("<script id=\"").append("ibi-XMLENFORCE").append("\" type=\"application/xml\">").append('\n');
		sb.append(getPrevalidateReturnTextXML(failedList, request, ibiResourceBundle, false));
		sb.append("</script>").append('\n');
		sb.append("</head>").append('\n');
		sb.append("<body>").append('\n');

		for (ValidationResult validationResult : failedList) {

			sb.append("<br/>").append('\n');
			for (String str : PropertyFields) {
				// The title is wrapped in single quotes, so each failure reads as:
				// text&nbsp;'title'&nbsp;.
				if (str.equals("title")) {
					sb.append('\'');
				}
				sb.append(StringEscapeUtils.escapeHtml(translate(ibiResourceBundle, validationResult, str)));
				if (str.equals("title")) {
					sb.append('\'');
				}
				sb.append("&nbsp;");
			}

		}

		sb.append("</body>").append('\n');
		sb.append("</html>").append('\n');

		return sb.toString();
	}

	/**
	 * Adds a passed header, then for each failure, numbered from 0, a name header plus one header
	 * per PropertyFields entry, all URL-encoded.
	 */
	private void sendHeaders(HttpServletResponse response, List<ValidationResult> failedList, IbiResourceBundle ibiResourceBundle) throws IOException {
		response.addHeader("X-IBI-ValidationFailure-passed", EncodeDecode.urlEncode(Boolean.toString(failedList.size() <= 0)));
		int count = 0;
		for (ValidationResult validationResult : failedList) {

			response.addHeader("X-IBI-ValidationFailure-Name-" + count, EncodeDecode.urlEncode(validationResult.getItem().getName()));

			for (String str : PropertyFields) {
				response.addHeader("X-IBI-ValidationFailure-" + str + "-" + count,
						EncodeDecode.urlEncode(translate(ibiResourceBundle, validationResult, str)));

			}

			count++;
		}
	}

	// parameters whose query string values are decoded as UTF-8, keyed by url
	private static final Map<String, Collection<String>> Utf8EncodedByUrl = new HashMap<String, Collection<String>>();

	static {
		// Filled once when the class loads; within this class it is only read afterwards, by
		// getParameterValues.
		Collection<String> itemNames = new ArrayList<String>();
		Collection<String> pathNames = new ArrayList<String>();
		Collection<String> fileNames = new ArrayList<String>();
		itemNames.add("item");
		itemNames.add("reportingServerAppPath");
		itemNames.add("master");
		itemNames.add("layoutTemplate");
		Utf8EncodedByUrl.put("/ia", itemNames);
		Utf8EncodedByUrl.put("/ia.run", itemNames);
		pathNames.add("path");
		Utf8EncodedByUrl.put("/tools/dsstart/dsstart.jsp", pathNames);
		fileNames.add("masterFile");
		fileNames.add("IBFS_Referer");
		Utf8EncodedByUrl.put("/portalApps/callbackDesigner.jsp", fileNames);
	}

	/**
	 * For the listed url and parameter pairs, and for the two servlet paths below, values are
	 * parsed again from the raw query string. Example: query "path=a%2Fb&x=1" with name "path"
	 * gives "a/b".
	 */
	private String[] getParameterValues(HttpServletRequest request, String name, String url) {
		if (name != null && url != null && request.getQueryString() != null) {
			// For these paths every parameter is decoded with the encoding from
			// IBInls.getEncoding() rather than UTF-8.
			boolean bVariableEncoding = "/WFServlet".equals(url) || "/WFServlet.ibfs".equals(url);
			Collection<String> utf8Names = bVariableEncoding ? null : Utf8EncodedByUrl.get(url);
			if (utf8Names != null && utf8Names.contains(name) || bVariableEncoding) {
				List<String> list = new ArrayList<String>();
				String[] parts = request.getQueryString().split("&");
				// The name is URL-encoded so it matches the raw, still-encoded query string text.
				String NameEquals = URLEncoder.encode(name) + "=";
				for (String s : parts) {
					if (s.startsWith(NameEquals)) {
						s = s.substring(NameEquals.length());
						try {
							if (bVariableEncoding) {
								list.add(URLDecoder.decode(s, IBInls.getEncoding()));
							} else {
								list.add(URLDecoder.decode(s, StandardCharsets.UTF_8.name()));
							}
						} catch (UnsupportedEncodingException e) {
							// If the charset is unsupported, all decoded values are dropped and
							// the container's values are used instead.
							list.clear();
							break;
						}
					}
				}
				if (!list.isEmpty()) {
					return list.toArray(new String[list.size()]);
				}
			}
		}
		// Also reached when the name is absent from the query string, for example when the value
		// came from a POST body.
		return request.getParameterValues(name);
	}

}
