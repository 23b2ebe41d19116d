/*
 * Job code implements onTime and gets that run's context, on which it records info.
 */
package org.garravio.core;

/**
 * The Java action of a job (JobMetadata.ACTION_TYPE.JAVA), run on each fire of its trigger.
 */
public interface ScheduledAction {

	void onTime(ScheduledActionContext ctx);
}
