/*
 * Carries a result code (1 by default), a text and a payload object. toString renders them as
 * "rc=..., text=..., parameter=...", and unset fields print as null.
 */
package com.renlalio.comm.data;

public class CommResult {
	private int code = 1;
	private String text = null;
	private Object parameter = null;

	public CommResult() {
	}

	/**
	 * Sets the code and payload through the setters, so text stays null.
	 */
	public CommResult(int code, Object parameter) {
		setCode(code);
		setParameter(parameter);
	}

	public Object getParameter() {
		return this.parameter;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setParameter(Object parameter) {
		this.parameter = parameter;
	}

	public String toString() {
		StringBuffer buff = new StringBuffer();
		buff.append("rc=");
		buff.append(this.code);
		buff.append(", text=");
		buff.append(this.text);
		buff.append(", parameter=");
		buff.append(this.parameter);

		return buff.toString();
	}
}
