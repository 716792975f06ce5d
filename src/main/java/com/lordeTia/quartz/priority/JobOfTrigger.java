package com.lordeTia.quartz.priority;

import java.util.Objects;

/**
 * The job a selected trigger belongs to. Equal by name and group, so later rows of a job are
 * recognised as already selected.
 */
class JobOfTrigger {

    private final String name;
    private final String group;
    private final boolean nonConcurrent;

    JobOfTrigger(final String jobName, final String jobGroup, final boolean nonConcurrent) {
        this.name = jobName;
        this.group = jobGroup;
        this.nonConcurrent = nonConcurrent;
    }

    String getName() {
        return name;
    }

    String getGroup() {
        return group;
    }

    boolean isConcurrencyAllowed() {
        return !nonConcurrent;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof JobOfTrigger)) {
            return false;
        }
        final JobOfTrigger other = (JobOfTrigger) o;
        return Objects.equals(name, other.name) && Objects.equals(group, other.group);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, group);
    }
}
