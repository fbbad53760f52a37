/*
 * Exposes HTTP endpoints that add a user to a license feature, remove a user from a feature, and
 * list a feature's users, each delegating to LicenseUserServices. Failures from the service are
 * turned into HttpServerErrorException: a false result, a null list, or (in add) a
 * WFLicenseException. The handler at the end converts each of these into a JSON error body and
 * sets the matching status, which replaces the 201 or 204 declared on the endpoints.
 */
package com.cydetia.oslo.osloapi.controller;

import com.cydetia.license.WFLicenseException;
import com.cydetia.license.data.WFLicenseMessage;
import com.cydetia.oslo.osloapi.model.ErrorBean;
import com.cydetia.oslo.osloapi.model.ErrorJS;
import com.cydetia.oslo.osloapi.service.LicenseUserServices;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.HttpServerErrorException;

@RestController
public class OsloLicenseController {
	@Autowired
	LicenseUserServices licenseUserService;

	@RequestMapping(path = "/license/addUser", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.CREATED)
	public void add(@RequestParam("user") String user, @RequestParam("feature") String feature) {
		try {
			// A false result is reported as 400 with a feature-not-found message. That exception
			// is not a WFLicenseException, so it passes through the catch below unchanged.
			boolean isOk = licenseUserService.add(user, feature);
			if (!isOk)
				throw new HttpServerErrorException(HttpStatus.BAD_REQUEST, "Feature code not found");
		} catch (WFLicenseException e) {
			// When the license exception carries a message object, its numeric status is mapped
			// through HttpStatus.resolve and its text becomes the status text. Otherwise the
			// request fails with 400 and the exception's own message.
			WFLicenseMessage msg = e.getLicenseMessage();
			if (msg != null)
				throw new HttpServerErrorException(HttpStatus.resolve(msg.getStatus()), msg.getMessage());
			else
				throw new HttpServerErrorException(HttpStatus.BAD_REQUEST, e.getMessage());
		}
	}

	@RequestMapping(path = "/license/deleteUser", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void remove(@RequestParam("user") String user, @RequestParam("feature") String feature) {
		boolean isOk = licenseUserService.remove(user, feature);
		if (!isOk)
			throw new HttpServerErrorException(HttpStatus.BAD_REQUEST, "Feature code not found");
	}

	@RequestMapping(path = "/license/users", method = RequestMethod.GET, produces = "application/json")
	public Map<String, List<String>> get(@RequestParam("feature") String feature) {
		List<String> list = licenseUserService.get(feature);
		// Only a null list means the feature is unknown. An empty list is returned as is, giving
		// {"data":[]}.
		if (list == null)
			throw new HttpServerErrorException(HttpStatus.BAD_REQUEST, "Feature code not found");

		// The list is wrapped under the key data, so users a and b give {"data":["a","b"]}.
		Map<String, List<String>> map = new HashMap<String, List<String>>();
		map.put("data", list);
		return map;
	}

	@ExceptionHandler(HttpServerErrorException.class)
	@ResponseBody
	public ErrorJS handleHttpException(HttpServerErrorException ex, HttpServletResponse resp) {

		// The status is taken from the exception, so a 400 thrown by add reaches the client as 400
		// rather than the 201 that add declares.
		resp.setStatus(ex.getStatusCode().value());

		ErrorBean error = new ErrorBean();
		error.setStatus(ex.getStatusCode().toString());
		error.setCode(ex.getStatusCode().toString());
		error.setDetail(ex.getLocalizedMessage());
		error.setTitle(ex.getStatusText());
		ErrorJS errors = new ErrorJS();
		errors.setErrors(error);

		return errors;
	}

}
