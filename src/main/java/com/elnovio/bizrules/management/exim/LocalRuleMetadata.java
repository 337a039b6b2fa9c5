package com.elnovio.bizrules.management.exim;

import com.elnovio.bizrules.management.RuleLockedForUpdateException;
import com.elnovio.pl.system.bundle.ReadOnlyBundle;

import entity.RuleImportTaskEntry;

import gw.pl.persistence.core.Key;

import java.util.Objects;

/**
 * Rule metadata as found locally, plus the head version key and any in-progress import task entry
 * key. Either key may be null.
 */
class LocalRuleMetadata extends RuleMetadata {
    private final Key _headVersionKey;
    private final Key _inProgressImportTaskEntry;

    /**
     *
     * @param ruleID         elnovio global rule id of the rule being imported
     * @param headVersionID  elnovio local head version id of the rule being imported
     * @param tagIds        elnovio local ids of the deployed rule tags
     * @param headVersionKey the key of the head version locally, or null if none exists
     * @param inProgressImportTaskEntry the key of an in-progress import task entry, if there is one,
     *                        to check whether the rule is currently being imported
     */
    public LocalRuleMetadata(final String ruleID, final String headVersionID, final Iterable<String> tagIds,
                             final Key headVersionKey, final Key inProgressImportTaskEntry){
        super(ruleID, headVersionID, tagIds);
        _headVersionKey = headVersionKey;
        _inProgressImportTaskEntry = inProgressImportTaskEntry;
    }

    public Key getHeadVersionKey() {
        return _headVersionKey;
    }

    /**
     * @throws RuleLockedForUpdateException if the rule is being imported.
     */
    public void makeSureUnlocked() throws RuleLockedForUpdateException {
        // With no entry key recorded, no import was in progress when this metadata was read.
        if (_inProgressImportTaskEntry == null) return;

        RuleImportTaskEntry inProgressEntry =
                (RuleImportTaskEntry) ReadOnlyBundle.getSharedInstance().loadBean(_inProgressImportTaskEntry);
        // The entry is loaded again through the shared read-only bundle. If it no longer loads,
        // the import that held it is treated as finished and the rule as unlocked.
        if (inProgressEntry == null) return;
        throw new RuleLockedForUpdateException(inProgressEntry.getImportedVersion());
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // The base fields must match as well, and hashCode mixes in super.hashCode(), so equal
        // objects hash alike.
        if (!super.equals(o)) return false;
        LocalRuleMetadata that = (LocalRuleMetadata) o;
        return Objects.equals(_headVersionKey, that._headVersionKey) &&
                Objects.equals(_inProgressImportTaskEntry, that._inProgressImportTaskEntry);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), _headVersionKey, _inProgressImportTaskEntry);
    }

    @Override
    public String toString() {
        return createToStringHelper()
                .add("headVersionKey", _headVersionKey)
                .add("inProgressImportTaskEntry", _inProgressImportTaskEntry)
                .toString();
    }
}
