/*
 * Builds a trigger that fires the given job once, starting now, and carries optional job data and
 * priority.
 */
package com.lordeTia.quartz.trigger;

import org.quartz.JobDataMap;
import org.quartz.JobKey;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.utils.Key;

public class ImmediateTriggerFactory {

    public Trigger create(JobKey jobKey, JobDataMap jobDataMap, String triggerName, Integer quartzPriority){
        TriggerBuilder<Trigger> trigger = TriggerBuilder.newTrigger();

        trigger.withIdentity(getIdentity(jobKey, triggerName));
        trigger.startNow();
        trigger.forJob(jobKey);


        if (jobDataMap != null){
            trigger.usingJobData(jobDataMap);
        }

        // A null priority leaves the builder's default priority in place.
        if (quartzPriority != null){
            trigger.withPriority(quartzPriority);
        }

        return trigger.build();
    }

    private String getIdentity(JobKey jk, String triggerName){
        // Joins the job name, the trigger name and a generated unique suffix, so repeated calls
        // with the same names still get distinct trigger keys.
        return jk.getName()+"_"+triggerName+"_"+ Key.createUniqueName("DEFAULT");
    }

}
