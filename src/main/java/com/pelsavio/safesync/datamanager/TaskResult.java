/*
 * Holds one task's outcome: the job ID, an extra object supplied by the caller, a success flag and
 * the success payload.
 */
package com.pelsavio.safesync.datamanager;

/**
 * This class is used to maintain the tasks result information.
 *
 */
public class TaskResult {
    private String jobID = null;
    private Object extraObject = null;
    /**
     * Defaults to true, so a result counts as successful until setIsSuccessResult(false) is
     * called.
     */
    private boolean isSuccessResult = true;
    private Object successResult = null;

    public String getJobID() {
        return jobID;
    }

    public void setJobID(String jobID) {
        this.jobID = jobID;
    }

    public Object getExtraObject() {
        return extraObject;
    }

    public void setExtraObject(Object extraObject) {
        this.extraObject = extraObject;
    }

    public Boolean getIsSuccessResult() {
        return isSuccessResult;
    }

    /**
     * The Boolean argument is unboxed into the field, so passing null throws NullPointerException.
     */
    public void setIsSuccessResult(Boolean isSuccessResult) {
        this.isSuccessResult = isSuccessResult;
    }

    public Object getSuccessResult() {
        return successResult;
    }
    public void setSuccessResult(Object successResult) {
        this.successResult = successResult;
    }
}
