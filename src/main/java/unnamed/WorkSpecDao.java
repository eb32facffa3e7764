package unnamed;

import android.annotation.SuppressLint;

import java.util.List;

/**
 * Storage access for WorkSpec records, keyed by string id. Single lookups return one WorkSpec or
 * state, others return lists.
 */
@SuppressLint("UnknownNullness")
public interface WorkSpecDao
{

    void delete(String id);

    List<WorkSpec.WorkStatusInfo> duplicate(String id);

    List<WorkSpec> getWorkSpecsForLimit(int maxLimit);


    List<WorkSpec> getAllWorkSpecs();

    List<WorkSpec> getRunningWorkSpecs();

    /**
     * currentTimeMillis is a time in milliseconds since the epoch.
     */
    List<WorkSpec> getWorkSpecsScheduledBefore(long currentTimeMillis);

    WorkSpec getWorkSpecById(String id);

    List<String> getWorkSpecIdsByName(String name);

    List<String> getWorkSpecIdsByGroup(String name);

    WorkState.WorkStateValue getStateById(String id);

    int updateState(WorkState.WorkStateValue state, String... ids);


    void setOutput(String id, androidx.work.Data output);


    List<androidx.work.Data> getInputsById(String id);

    void setLastEnqueueTime(String id, long enqueueTime);

    boolean hasUnfinishedWork();

    int getTotalCount();

    int getPeriodCount(String i);

    int getStatusCount(String s);

    int updateLastEnqueueTime(String id, long enqueueTime);

    List<WorkSpec> getWorkSpecsWithStatus(int s);

    void insertWorkSpec(WorkSpec workSpec);

}
