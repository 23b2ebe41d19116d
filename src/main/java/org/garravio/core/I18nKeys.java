/*
 * Each constant's name is its bundle key, because getValue returns name(). A renamed constant must
 * be renamed in the messages bundles too, case included.
 */
package org.garravio.core;

/**
 * Keys of the labels that the reports take from LocaleStrings.
 */
enum I18nKeys {
	NO_REGISTERED_JOB, LISTING_RUNNING_JOBS, NORMAL, ERROR, TOTAL_EXECUTIONS, EXECUTIONS, DURATION, NEXT, STATUS,
	EXECUTION_INFO, NO_EXECUTION_REGISTERED, DESCRIPTION, STARTED, THREAD, STACK_TRACE, NO_RUNNING_JOB,
	JM_DESCRIPTION, JM_ACTION, JM_TRIGGER, JM_INTERVAL;

	public String getValue() {
		return name();
	}
}
