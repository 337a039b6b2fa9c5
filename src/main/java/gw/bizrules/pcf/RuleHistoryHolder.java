package gw.bizrules.pcf;

import com.google.common.collect.Lists;

import entity.RuleHead;
import entity.RuleVersion;

import gw.bizrules.management.BizRulesVersionController;
import gw.transaction.Transaction;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Holds a rule head's version history, newest first, and the user's selection within it. Reading
 * from the controller is skipped while the head version is unchanged.
 */
public class RuleHistoryHolder {

    private final BizRulesVersionController _controller;

    private RuleHead _head;
    private final boolean _importing;

    private List<RuleVersion> _history;
    private RuleVersion _lastHeadVersion;
    private RuleVersion _selectedVersion;
    private SelectedVersionType _selectedVersionType = SelectedVersionType.NONE;

    RuleHistoryHolder(BizRulesVersionController controller, RuleHead head, boolean importing) {
        _controller = controller;
        // A null head is allowed and gives an empty history.
        _head = (head != null) ?
                // make sure the rule head belongs to existing bundle.
                (RuleHead) Transaction.getCurrent().loadBean(head.getID()) :
                null;
        _importing = importing;
    }

    RuleHistoryHolder(BizRulesVersionController controller, RuleVersion selectedVersion, boolean importing) {
        // The head must be set before the selection, because setSelectedVersion compares against
        // the head version.
        this(controller, controller.getRuleHead(selectedVersion), importing);
        setSelectedVersion(selectedVersion);
    }

    RuleHead getHead() {
        // A head that has no bundle is treated as absent.
        return (_head != null) && (_head.getBundle() != null) ? _head : null;
    }

    RuleVersion getHeadVersion() {
        final RuleHead head = getHead();
        return (head != null) ? head.getHeadVersion() : null;
    }

    /**
     * Clearing _lastHeadVersion makes the next getAllVersions call reload even if the head version
     * has not changed.
     */
    void refresh() {
        if (_head != null) {
            _head = (RuleHead) _head.refresh();
        }
        // force getAllVersions() to reload history to avoid duplicates on page refresh.
        _lastHeadVersion = null;
    }

    /**
     * @return list of all versions ordered from latest to oldest, the latest version is getHeadVersion().
     */
    public List<RuleVersion> getAllVersions() {
        RuleVersion headVersion = getHeadVersion();
        // History is reloaded on first use and whenever the head version differs from the one last
        // loaded.
        if ((_history == null) || !Objects.equals(_lastHeadVersion, headVersion)) {
            RuleHead head = getHead();
            if (head != null) {
                // Controller history is reversed so the newest version comes first.
                _history = Lists.reverse(_importing ? _controller.getImportingHistory(head) : _controller.getExistingHistory(head));
            } else {
                _history = Collections.emptyList();
            }
            _lastHeadVersion = headVersion;
        }
        return _history;
    }

    /**
     * Current selected version or null if there is no selection or if the version was not found in history and
     * cannot be selected.
     */
    public RuleVersion getSelectedVersion() {
        switch (_selectedVersionType) {
            case NONE:
                return null;
            case LATEST:
                // LATEST follows the current head, so the selection moves when a newer version
                // becomes head.
                return getHeadVersion();
            case EARLIER:
                // An earlier version that is no longer in the history counts as no selection.
                return  getAllVersions().contains(_selectedVersion) ? _selectedVersion : null;
            default:
                throw new UnsupportedOperationException("Unexpected: " + _selectedVersionType);
        }
    }

    /**
     * Marks the given version as selected, simple set null to reset selection.
     */
    public void setSelectedVersion(RuleVersion newSelectedVersion) {
        if (newSelectedVersion == null) {
            _selectedVersionType = SelectedVersionType.NONE;
            _selectedVersion = null;
        } else if (newSelectedVersion.equals(getHeadVersion())) {
            selectLatestVersion();
        } else {
            _selectedVersionType = SelectedVersionType.EARLIER;
            _selectedVersion = newSelectedVersion;
        }
    }

    void selectLatestVersion() {
        _selectedVersionType = SelectedVersionType.LATEST;
        _selectedVersion = null;
    }

    private enum SelectedVersionType {
        NONE, LATEST, EARLIER
    }
}
