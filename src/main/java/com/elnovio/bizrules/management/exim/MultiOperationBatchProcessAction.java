package com.elnovio.bizrules.management.exim;

import com.elnovio.pl.system.batchprocessing.BatchProcessAction;

import gw.api.locale.DisplayKey;

/**
 * A support class used to track progress of BatchProcessActions that enqueue or process other tasks or perform
 * multiple operations.
 */
public abstract class MultiOperationBatchProcessAction implements BatchProcessAction {

    private final RuleExportImportCallback _callback;
    /**
     * Integer.MAX_VALUE means the count is not yet known; getDescription leaves the counts out
     * until a subclass sets a smaller value.
     */
    private int _operationsExpected = Integer.MAX_VALUE;
    private int _operationsCompleted;

    /**
     * Construct a MultiOperationBatchProcessAction with the given {@link RuleExportImportCallback}.  Subclasses are
     * required to use the same callback as other actions participating in the same batch processing task.
     *
     * @param callback The callback used by this BatchProcessAction and other participating BatchProcessActions
     */
    protected MultiOperationBatchProcessAction(RuleExportImportCallback callback){
        _callback = callback;
    }

    /**
     * Subclasses use this method to specify the number of operations expected.  This number is included in the
     * operation description.  The number of expected operations may be specified dynamically after the action is
     * created.
     *
     * @param operations The number of operations expected to be run based on the current state of the queue.
     */
    protected final void setOperationsExpected(int operations){
        _operationsExpected = operations;
        // The shared callback is only notified, not given the number, so it must work out the new
        // total itself.
        _callback.refreshOperationsExpected();
    }

    /**
     * Subclasses use this to increment the number of operations completed by 1.
     */
    final protected void incrementOperationsCompleted(){
        // The local count feeds this action's description, while the callback keeps the count for
        // the whole task; both move together.
        _operationsCompleted++;
        _callback.incrementOperationsCompleted();
    }

    /**
     * Implementation of {@link BatchProcessAction#getDescription()} that adds in the action description
     *
     * @return The action description plus the number of operations completed/expected, once the expected number is known
     */
    @Override
    public final String getDescription(){
        String description = getActionDescription();
        // Setting MAX_VALUE again hides the counts. Otherwise the display key combines the
        // description with the counts, such as 3 completed of 10.
        if(_operationsExpected < Integer.MAX_VALUE) {
            description = DisplayKey.get("BizRules.ExportImport.MultiOperationActionDescription", description,
                    _operationsCompleted, _operationsExpected);
        }
        return description;
    }

    /**
     * Implementations should return a message describing the operation they are performing.  The number of operations
     * completed vs expected will be appended.
     *
     * @return The action description
     */
    protected abstract String getActionDescription();

    /**
     *
     * @return The number of operations expected by this action
     */
    int getOperationExpected() {
        return _operationsExpected;
    }

}
