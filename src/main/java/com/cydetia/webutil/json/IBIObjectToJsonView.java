package com.cydetia.webutil.json;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydetia.ibfs.error.IBFSException;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.validation.BindingResult;
import org.springframework.web.servlet.view.json.MappingJackson2JsonView;

/**
 * This class is used to render a JSON function result as a JSON string.
 * 
 */
public class IBIObjectToJsonView extends MappingJackson2JsonView {
	public IBIObjectToJsonView() {
		super();
		// The view gets a mapper of its own so the date pattern below applies to every Date it
		// writes.
		ObjectMapper objectMapper = new ObjectMapper();
		objectMapper.setDateFormat(getSimpleDateFormat());
		setObjectMapper(objectMapper);
	}

	/**
	 * Subclasses override this to change the pattern. Locale.US keeps the output independent of
	 * the server's default locale.
	 */
	protected SimpleDateFormat getSimpleDateFormat() {
		return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
	}

	/**
	 * This method is used to get the rendered properties in the model.
	 * @param model
	 * @return
	 */
	protected Object filterModel(Map<String, Object> model) {
		Map<String, Object> result = new HashMap<String, Object>(
				model.size());
		Set<String> renderedAttributes = model.keySet();
		for (Map.Entry<String, Object> entry : model.entrySet()) {
			if (entry.getValue() instanceof BindingResult == false
					&& renderedAttributes.contains(entry.getKey())) {
				Object value = entry.getValue();
				// The first Exception found replaces everything collected so far and ends the
				// loop, so the JSON then holds that one entry only. Which exception counts as
				// first depends on the model map's iteration order.
				if (value instanceof Exception) {
					IBIJsonException exp = translateException((Exception) value);
					result.clear();
					result.put(entry.getKey(), exp);
					break;// only surface the first exception.
				} else {
					result.put(entry.getKey(), value);
				}
			}
		}
		return result;
	}
	/**
	 * This method is used to translate exceptions to our IBIJsonException object.
	 * @param value
	 * @return
	 */
	protected IBIJsonException translateException(Exception value) {
		IBIJsonException exp = null;
		if (value instanceof IBFSException) {
			IBFSException iexp = (IBFSException) value;
			String msg = iexp.getMessage();
			if (StringUtils.isBlank(msg)) {
				msg = iexp.toString();
			}
			exp = new IBIJsonException(msg, iexp.getLocalizedMessage());
		} else if (value instanceof Exception) {
			String msg = value.getMessage();
			if (StringUtils.isBlank(msg)) {
				msg = value.toString();
			}
			exp = new IBIJsonException(msg, value.getLocalizedMessage());
		}
		return exp;
	}
}
