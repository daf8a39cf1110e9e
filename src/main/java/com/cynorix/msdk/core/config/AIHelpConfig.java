/*
 * Holds three AIHelp settings (key, domain and ID) as strings that start empty and are set and
 * read one at a time through plain setters and getters.
 */
package com.cynorix.msdk.core.config;

public class AIHelpConfig {
	/**
	 * These stay empty until set, and each setter stores whatever it gets, null included.
	 */
	private String aiHelpAppKey = "";
	private String aiHelpAppDomain = "";
	private String aiHelpAppID = "";

	public void setAIHelpAppKey(String appKey) {
		this.aiHelpAppKey = appKey;
	}

	public String getAIHelpAppKey() {
		return aiHelpAppKey;
	}

	public void setAIHelpAppDomain(String appDomain) {
		this.aiHelpAppDomain = appDomain;
	}

	public String getAIHelpAppDomain() {
		return aiHelpAppDomain;
	}

	public void setAIHelpAppID(String appID) {
		this.aiHelpAppID = appID;
	}

	public String getAIHelpAppID() {
		return aiHelpAppID;
	}

	@Override
	public String toString() {
		return "AIHelpConfig{appKey=" + aiHelpAppKey + ", appDomain=" + aiHelpAppDomain + ", appID=" + aiHelpAppID + "}";
	}
}
