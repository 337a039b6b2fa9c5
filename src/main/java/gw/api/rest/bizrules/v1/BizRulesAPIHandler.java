/*
 * REST-facing handler that turns rule subtype codes and uploaded byte arrays into calls on one
 * BizRulesAPITools instance. Export resolves a subtype code to a Rule typekey through a code-keyed
 * map that is built lazily, rejects unknown codes, and passes that subtype's entity type reference
 * to the tools. Both verification methods run a tools check and then walk the three name
 * collections of the ImportResults: left, right and changed. Each name becomes an Entity in the
 * source additions, target additions or modifications of a single VerificationResult. The
 * procedure classes share a one-element array so they all write into that same result.
 */
package gw.api.rest.bizrules.v1;

import com.elnovio.bizrules.management.exim.BizRulesAPITools;
import com.elnovio.bizrules.management.exim.ImportResults;
import com.elnovio.bizrules.management.exim.validation.MissingChecksumFileException;

import gw.api.locale.DisplayKey;
import gw.api.rest.exceptions.BadInputException;
import gw.entity.IEntityType;
import gw.lang.enhancements.CoreIterableEnhancement;
import gw.lang.function.Function1;
import gw.lang.function.Procedure1;
import gw.lang.reflect.ReflectUtil;
import gw.pl.persistence.type.EntityTypeReference;
import gw.util.concurrent.LocklessLazyVar;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import jsonschema.gw.bizrules.bizrules.v1_0.Entity;
import jsonschema.gw.bizrules.bizrules.v1_0.VerificationResult;

import typekey.Rule;

@SuppressWarnings("UnusedDeclaration")
public class BizRulesAPIHandler {

  /**
   * Built on the first get() and reused afterwards, mapping each Rule typekey's code to the
   * typekey, as returned by the function passed to partitionUniquely.
   */
  LocklessLazyVar<Map<String, Rule>> _allowedRuleTypes = LocklessLazyVar.make(
          new LocklessLazyVar.LazyVarInit<Map<String, Rule>>() {
            @Override
            public Map<String, Rule> init() {
              List allTypeKeys = Rule.getAllTypeKeys();
              return (Map<String, Rule>) CoreIterableEnhancement.partitionUniquely(
                      Objects.requireNonNull(allTypeKeys),
                      new Function1() {
                        @Override
                        public Object invoke(Object o) {
                          Rule typeKey = (Rule) o;
                          // A null typekey maps to a null key instead of throwing here.
                          return typeKey == null ? null : typeKey.getCode();
                        }
                      });
            }
          }
  );

  BizRulesAPITools _tools = new BizRulesAPITools();

  public byte[] export(String ruleSubtype) throws IOException {

    Map<String, Rule> allowedSubtypes = _allowedRuleTypes.get();

    // The lookup is an exact string match on typekey codes, so a code that differs only in case
    // also yields null and is rejected below.
    Rule subtype = allowedSubtypes.get(ruleSubtype);

    if (subtype == null) {
      throw new BadInputException(DisplayKey.get("Rest.API.BizRules.InvalidRuleSubtype", ruleSubtype));
    }

    // the export works on the entity type reference held in the subtype's TYPE property
    IEntityType entityType = subtype.getEntityType();
    // When the subtype has no entity type, a null reference is passed on to exportAll.
    EntityTypeReference entityReference =
            entityType == null ? null : (EntityTypeReference) ReflectUtil.getProperty(entityType, "TYPE");

    return _tools.exportAll(entityReference);
  }

  public void import_(byte[] contents, String filename, Boolean allowOverwrites) throws IOException {
    // A null allowOverwrites is treated as false, so overwrites happen only when the caller
    // explicitly sends true.
    _tools.importAll(filename, allowOverwrites != null && allowOverwrites, contents);
  }

  public VerificationResult verifyMetaData(byte[] contents) throws IOException {
    ImportResults importResults = _tools.verifyMetaData(contents);
    // This is a one-element array so that the three procedure objects, each holding the same
    // array, all append to one VerificationResult, which is returned at the end.
    VerificationResult[] resultJson = {new VerificationResult()};

    // requireNonNull makes a null ImportResults or a null collection fail with
    // NullPointerException rather than being skipped as empty. The left names become source
    // additions, the right names target additions and the changed names modifications.
    CoreIterableEnhancement.each(Objects.requireNonNull(importResults == null ? null : importResults.getLeft()),
            new MetaDataSourceAdditionProc(resultJson));
    CoreIterableEnhancement.each(Objects.requireNonNull(importResults == null ? null : importResults.getRight()),
            new MetaDataTargetAdditionProc(resultJson));
    CoreIterableEnhancement.each(Objects.requireNonNull(importResults == null ? null : importResults.getChanged()),
            new MetaDataModificationProc(resultJson));

    return resultJson[0];
  }

  /**
   * Each element is cast to String, so the ImportResults collections must hold plain names or
   * invoke throws ClassCastException.
   */
  public class MetaDataSourceAdditionProc extends Procedure1 {
    @Override
    public void invoke(Object arg1) {
      Entity entity = new Entity();
      entity.setName((String) arg1);
      resultJson[0].addToSourceAdditions(entity);
    }

    private final VerificationResult[] resultJson;
    public MetaDataSourceAdditionProc(VerificationResult[] resultJson) {
      this.resultJson = resultJson;
    }
  }
  public class MetaDataTargetAdditionProc extends Procedure1 {
    @Override
    public void invoke(Object arg1) {
      Entity entity = new Entity();
      entity.setName((String) arg1);
      resultJson[0].addToTargetAdditions(entity);
    }

    private final VerificationResult[] resultJson;
    public MetaDataTargetAdditionProc(VerificationResult[] resultJson) {
      this.resultJson = resultJson;
    }
  }
  public class MetaDataModificationProc extends Procedure1 {
    @Override
    public void invoke(Object arg1) {
      Entity entity = new Entity();
      entity.setName((String) arg1);
      resultJson[0].addToModifications(entity);
    }

    private final VerificationResult[] resultJson;
    public MetaDataModificationProc(VerificationResult[] resultJson) {
      this.resultJson = resultJson;
    }
  }

  /**
   * Works like verifyMetaData but calls the tools' verify and turns a missing checksum file into a
   * BadInputException.
   */
  public VerificationResult verify(byte[] contents) throws IOException {
    ImportResults importResults = null;

    try {
      importResults = _tools.verify(contents);
    }
    catch (MissingChecksumFileException e) {
      // The exception's message is passed as the display-key argument, so the client sees the
      // detail text in the localized error.
      throw new BadInputException(DisplayKey.get("Rest.API.BizRules.MissingRuleChecksumsFile", e.getMessage()));
    }

    VerificationResult[] resultJson = {new VerificationResult()};

    CoreIterableEnhancement.each(Objects.requireNonNull(importResults == null ? null : importResults.getLeft()),
            new VerifySourceAdditionProc(resultJson));
    CoreIterableEnhancement.each(Objects.requireNonNull(importResults == null ? null : importResults.getRight()),
            new VerifyTargetAdditionProc(resultJson));
    CoreIterableEnhancement.each(Objects.requireNonNull(importResults == null ? null : importResults.getChanged()),
            new VerifyModificationProc(resultJson));

    return resultJson[0];
  }

  /**
   * Same mapping as MetaDataSourceAdditionProc, kept as a separate class for the verify path.
   */
  public class VerifySourceAdditionProc extends Procedure1 {
    @Override
    public void invoke(Object arg1) {
      Entity entity = new Entity();
      entity.setName((String) arg1);
      resultJson[0].addToSourceAdditions(entity);
    }

    private final VerificationResult[] resultJson;
    public VerifySourceAdditionProc(VerificationResult[] resultJson) {
      this.resultJson = resultJson;
    }
  }
  public class VerifyTargetAdditionProc extends Procedure1 {
    @Override
    public void invoke(Object arg1) {
      Entity entity = new Entity();
      entity.setName((String) arg1);
      resultJson[0].addToTargetAdditions(entity);
    }

    private final VerificationResult[] resultJson;
    public VerifyTargetAdditionProc(VerificationResult[] resultJson) {
      this.resultJson = resultJson;
    }
  }
  public class VerifyModificationProc extends Procedure1 {
    @Override
    public void invoke(Object arg1) {
      Entity entity = new Entity();
      entity.setName((String) arg1);
      resultJson[0].addToModifications(entity);
    }

    private final VerificationResult[] resultJson;
    public VerifyModificationProc(VerificationResult[] resultJson) {
      this.resultJson = resultJson;
    }
  }
}
