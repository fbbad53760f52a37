/*
 * Maps each action name accepted in the CSAction parameter to the request parameter names that
 * CSApplication copies into the form body sent to the target. Actions declared without arguments
 * get an empty array, which also stops the random field from being added. The static getParams
 * looks an action up by its exact constant name.
 */
package com.cydetia.applications.csapp;

public enum CSWFAction {
	signOn("IBIRS_userName", "IBIRS_password"), signOff, privileges, 
	get("IBIRS_path", "IBIRS_args"), getContent("IBIRS_path", "IBIRS_args"), properties("IBIRS_path", "IBIRS_args"),
	put("IBIRS_path", "IBIRS_object", "IBIRS_private", "IBIRS_replace", "IBIRS_args"), rename("IBIRS_path",	"IBIRS_newName", "IBIRS_args"),
	delete("IBIRS_path", "IBIRS_args"), copy("IBIRS_path", "IBIRS_destination", "IBIRS_replace", "IBIRS_args"), move("IBIRS_path", "IBIRS_destination", "IBIRS_replace", "IBIRS_args"), 
	addUserToGroup("IBIRS_path", "IBIRS_groupPath"), removeUserFromGroup("IBIRS_path", "IBIRS_groupPath"), 
	unpublish("IBIRS_path", "IBIRS_ownerPath", "IBIRS_clearShares"), publish("IBIRS_path"), 
	addRule("IBIRS_path", "IBIRS_subjectPath", "IBIRS_verb", "IBIRS_role", "IBIRS_applyTo"), removeRule("IBIRS_path", "IBIRS_subjectPath", "IBIRS_role"),
	listRulesForSubject("IBIRS_path"), listRulesForRole("IBIRS_path"), listRulesForResource("IBIRS_path"), 
	run("IBIRS_path", "IBIRS_clientPath", "IBIRS_htmlPath", "IBIRS_userName", "IBIRS_password", "IBIRS_args", "IBIF_webapp"),
	runAdHocFex("IBIRS_path", "IBIRS_nodeName", "IBIRS_applications", "IBIRS_fexContent", "IBIRS_clientPath", "IBIRS_htmlPath", "IBIRS_userName", "IBIRS_password", "IBIRS_args");

	private String[] params = null;
	
	CSWFAction(String... params) {
		this.params = params;
	}
	
	public String[] getParams() {
		return params;
	}
	
	public static String[] getParams(String strAction) throws IllegalArgumentException {
		// The lookup is case-sensitive, and an unknown name throws IllegalArgumentException, which
		// prepareRWSRequest turns into a ServletException.
		CSWFAction action = valueOf(strAction);
		return action.getParams();
	}
	
}
