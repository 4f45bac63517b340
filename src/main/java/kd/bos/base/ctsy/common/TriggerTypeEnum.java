/*
 * Pairs each trigger type with its lowercase string value, which getTriggerType returns.
 */
package kd.bos.base.ctsy.common;

public enum TriggerTypeEnum {
	
	EVENTS("events"),
	TRIGGER_TYPE_EVENT("event"),
	MANUAL("manual"),
	AUTO("auto");

	private final String triggerType;
	private TriggerTypeEnum(String triggerType) {
		this.triggerType=triggerType;
	}
	public String getTriggerType() {
		return triggerType;
	}
}
