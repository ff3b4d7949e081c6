/*
 * Serves identifier-registry requests for the router: resolving, creating (one or a batch),
 * updating and deleting digital-object records. Each record is the request's key/value map turned
 * into JSON and stored in Global.doStorage under its identifier. putDO also adds a
 * "_updateTimestamp" key and indexes the identifier under it in Global.doidIndex, and removeDO
 * reads that key back to clear the index entry. Writes are authorised through
 * getRepoIdFromDOHandle, which requires the signer to own the referenced repository, and through
 * isOwnedBy for existing records. In every reply, response code 1 means success and 2 means
 * failure.
 */
package org.syrorio.datanet.router.irp;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.datanet.router.Config;
import org.syrorio.datanet.router.Global;
import org.syrorio.irp.irplib.core.IrpMessage;
import org.syrorio.irp.irplib.core.IrpRequest;
import org.syrorio.irp.irplib.core.IrpResponse;
import org.syrorio.irp.irplib.util.EncoderUtils;
import org.syrorio.irp.irpserver.IrpServerInfo;
import org.syrorio.irp.irpserver.IrsHandler;
import org.syrorio.irp.stateinfo.StateInfoBase;

public class IrsHandlerImpl implements IrsHandler {
  static Logger LOGGER = LogManager.getLogger(IrsHandlerImpl.class);
  IrpServerInfo serverInfo;

  public IrsHandlerImpl(IrpServerInfo info) {
    serverInfo = info;
  }

  @Override
  public IrpMessage doidResolve(IrpMessage request) {
    IrpRequest req = (IrpRequest) request;
    // Resolution is handed entirely to CommonServerHandler; no ownership check is made here.
    return CommonServerHandler.resolve(req.getDoid());
  }

  static Random random = new SecureRandom();

  /**
   * Each identifier is the repository id, a slash and a fresh random UUID. Every record gets its
   * own deep copy because putDO adds a timestamp property to the object it receives, so a shared
   * object would carry only the last stamp.
   */
  private List<String> batchGenerateDOID(
      int count, JsonObject handleValue, String repoID) {
    String prefix = repoID + "/";
    List<String> ret = new ArrayList<>();
    for (int i = 0; i < count; i++) {
      String doid = prefix + UUID.randomUUID().toString();
      ret.add(doid);
      putDO(doid, handleValue.deepCopy());
    }
    return ret;
  }

  @Override
  public IrpMessage batchCreateDOID(IrpMessage request) {
    IrpRequest req = (IrpRequest) request;
    StateInfoBase stateInfoBase = request2StateInfo(req.getDoid(), req.getDoidValuesByMap());
    // A count of 128 is still accepted; 129 or more is refused before any record is written.
    if (req.createNumber > 128) {
      IrpResponse resp = IrpResponse.newIrsCreateDoidResponse(stateInfoBase.identifier);
      resp.header.responseCode = 2;
      resp.responseMessage = EncoderUtils.encodeString("createNumber must < IrpCommon.MAX_ARRAY_LENGTH_SIZE");
      resp.result = "failed";
      return resp;
    }
    // The batch path always prefixes identifiers with the repository id, whatever enableBindRepo
    // says.
    String repoId = getRepoIdFromDOHandle(stateInfoBase.handleValues,
        EncoderUtils.decodeString(request.credential.signerDoid));
    if (repoId != null) {
      // The owner is added before copying, so every record in the batch carries it.
      stateInfoBase.handleValues.addProperty("owner",
          new String(request.credential.signerDoid, StandardCharsets.UTF_8));
      List<String> batch =
          batchGenerateDOID(req.createNumber, stateInfoBase.handleValues, repoId);
      IrpResponse resp = IrpResponse.newIrsBatchCreateDoidResponse(batch);
      resp.header.responseCode = 1;
      resp.responseMessage = EncoderUtils.encodeString("success");
      resp.result = "success";
      return resp;
    } else {
      // The failure reply echoes the identifier from the request.
      IrpResponse resp = IrpResponse.newIrsCreateDoidResponse(stateInfoBase.identifier);
      resp.header.responseCode = 2;
      resp.responseMessage = EncoderUtils.encodeString("no such repo");
      resp.result = "failed";
      return resp;
    }

  }

  public static void putDO(String doid, JsonObject jo) {
    // The index key is the current millisecond count, an underscore and the identifier's hash
    // code, so a record written at millisecond 1500 whose identifier hashes to 42 is indexed as
    // "1500_42".
    String timestamp = System.currentTimeMillis() + "_" + doid.hashCode();
    jo.addProperty("_updateTimestamp", timestamp);
    Global.doidIndex.put(timestamp, doid);
    Global.doStorage.put(doid, jo.toString());
  }

  public static void removeDO(String doid) {
    try {
      // The stored JSON is read first because the index key can only be found in the
      // "_updateTimestamp" property of the record. Any failure, including a missing record, is
      // only printed.
      JsonObject jsonObject =
          JsonParser.parseString(Global.doStorage.get(doid)).getAsJsonObject();
      Global.doStorage.delete(doid);
      if (jsonObject.has("_updateTimestamp")) {
        Global.doidIndex.delete(jsonObject.get("_updateTimestamp").getAsString());
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public IrpMessage createDOID(IrpMessage request) {
    IrpRequest req = (IrpRequest) request;
    StateInfoBase stateInfoBase = request2StateInfo(req.getDoid(), req.getDoidValuesByMap());

    UUID uuid = UUID.randomUUID();
    String repoID = getRepoIdFromDOHandle(
        stateInfoBase.handleValues, EncoderUtils.decodeString(request.credential.signerDoid));
    if (repoID != null) {
      // With binding on, the identifier becomes e.g. "r1/<uuid>" for repository "r1"; with binding
      // off it becomes the configured prefix, a slash and the UUID.
      if (Global.config.enableBindRepo()) {
        /* set doid = repoId/UUID */
        stateInfoBase.identifier = repoID + "/" + uuid;
      } else {
        stateInfoBase.identifier = Global.config.getPrefix() + "/" + uuid;
      }
      // add an owner field for record
      stateInfoBase.handleValues.addProperty("owner",
          new String(request.credential.signerDoid, StandardCharsets.UTF_8));
      putDO(stateInfoBase.identifier, stateInfoBase.handleValues);
      IrpResponse resp = IrpResponse.newIrsCreateDoidResponse(stateInfoBase.identifier);
      resp.header.responseCode = 1;
      resp.responseMessage = EncoderUtils.encodeString("success");
      resp.result = "success";
      return resp;
    } else {
      // Flex mode accepts a caller-chosen identifier without a repository, but only under the
      // local prefix plus a slash.
      if (Global.config.enableFlex()&&request.getDoid().startsWith(Global.config.getPrefix()+"/")) {
        stateInfoBase.identifier = request.getDoid();
        List<Config.NodeInfo> cluster = Global.config.getCluster();
        if (cluster != null) {
          // the node chosen by hashing the identifier owns it; delegate otherwise
          Config.NodeInfo target = CommonServerHandler.naiveHash(cluster, stateInfoBase.identifier);
          if (!target.nodeID.equals(Global.config.getCurrentNodeID())) {
            return IrpResponse.newDelegateRouterResponse(target.routerURI);
          }
        }
        stateInfoBase.handleValues.addProperty("owner",
            new String(request.credential.signerDoid, StandardCharsets.UTF_8));
        putDO(stateInfoBase.identifier, stateInfoBase.handleValues);
        IrpResponse resp = IrpResponse.newIrsCreateDoidResponse(stateInfoBase.identifier);
        resp.header.responseCode = 1;
        resp.responseMessage = EncoderUtils.encodeString("success");
        resp.result = "success";
        return resp;
      }
      // stateInfoBase.identifier is still the request's identifier here, so it is echoed back.
      IrpResponse resp = IrpResponse.newIrsCreateDoidResponse(stateInfoBase.identifier);
      resp.header.responseCode = 2;
      resp.responseMessage = EncoderUtils.encodeString("no such repo");
      resp.result = "failed";
      return resp;
    }
  }

  /**
   * Returns the value of "repoId" only if that repository's stored info names the given signer as
   * owner; otherwise it returns null. Any exception, including a null owner or values without an
   * "owner" field, is swallowed and also yields null.
   */
  public static String getRepoIdFromDOHandle(JsonObject handleValues, String owner) {
    try {
      if (handleValues != null
          /* 判断Repoid字段是否存在 */ && handleValues.has("repoId")) {
        String repoId = handleValues.get("repoId").getAsString();
        String repoInfo = Global.getRepo(repoId);
        if (!owner.equals(JsonParser.parseString(repoInfo).getAsJsonObject().get("owner").getAsString())) {
          return null;
        }
        if (repoInfo != null) {
          return repoId;
        }
      }
    } catch (Exception ignore) {
    }
    return null;
  }

  @Override
  public IrpMessage updateDOID(IrpMessage request) {
    IrpRequest req = (IrpRequest) request;

    StateInfoBase stateInfoBase = request2StateInfo(req.getDoid(), req.getDoidValuesByMap());
    // Three conditions must all hold: the record must already exist, the signer must own the
    // stored record, and the new values must name a repository the signer owns. The existence
    // check comes first so isOwnedBy finds a stored string to parse.
    if (!isValidDoid(stateInfoBase.identifier)
        || !isOwnedBy(stateInfoBase.identifier, EncoderUtils.decodeString(request.credential.signerDoid))
        || getRepoIdFromDOHandle(stateInfoBase.handleValues, EncoderUtils.decodeString(request.credential.signerDoid))
            == null) {
      IrpResponse resp = IrpResponse.newIrsUpdateDoidResponse(stateInfoBase.identifier);
      resp.header.responseCode = 2;
      resp.responseMessage = EncoderUtils.encodeString("no such repo");
      resp.result = "failed";
      return resp;
    }
    // The old record is removed first so its timestamp index entry is deleted before putDO stamps
    // and indexes the replacement. The new values are stored as sent, with no owner field added
    // here.
    removeDO(stateInfoBase.identifier);
    putDO(stateInfoBase.identifier, stateInfoBase.handleValues);
    IrpResponse resp = IrpResponse.newIrsUpdateDoidResponse(stateInfoBase.identifier);
    resp.header.responseCode = 1;
    resp.responseMessage = EncoderUtils.encodeString("success");
    resp.result = "success";
    return resp;
  }

  /**
   * Only checks presence in storage; content is not inspected.
   */
  private boolean isValidDoid(String identifier) {
    return Global.doStorage.get(identifier) != null;
  }

  /* the stored record's creator, or the owner of the repository it is bound to */
  private boolean isOwnedBy(String identifier, String signer) {
    // Callers test isValidDoid first, so a stored record is expected here. A record passes if its
    // owner field matches the signer, or if its repoId names a repository the signer owns.
    JsonObject stored = JsonParser.parseString(Global.doStorage.get(identifier)).getAsJsonObject();
    return (stored.has("owner") && stored.get("owner").getAsString().equals(signer))
        || getRepoIdFromDOHandle(stored, signer) != null;
  }

  @Override
  public IrpMessage deleteDOID(IrpMessage request) {
    IrpRequest req = (IrpRequest) request;
    String doId = req.getDoid();
    // On success the reply carries no response message, unlike the other handlers.
    if (isValidDoid(doId) && isOwnedBy(doId, EncoderUtils.decodeString(request.credential.signerDoid))) {
      removeDO(doId);
      IrpResponse resp = IrpResponse.newIrsDeleteDoidResponse(doId);
      resp.header.responseCode = 1;
      resp.result = "success";
      return resp;
    } else {
      IrpResponse resp = IrpResponse.newIrsDeleteDoidResponse(doId);
      resp.header.responseCode = 2;
      resp.responseMessage = EncoderUtils.encodeString("no such do");
      resp.result = "failed";
      return resp;
    }
  }

  public static StateInfoBase request2StateInfo(
      String identifier, Map<String, String> doidValues) {
    // Round-tripping through Gson turns the string map into a JsonObject with string values, e.g.
    // {repoId=r1} becomes {"repoId":"r1"}, so later code can add properties and store it as JSON
    // text.
    String values = new Gson().toJson(doidValues);
    JsonObject jo = JsonParser.parseString(values).getAsJsonObject();
    StateInfoBase stateInfoBase = new StateInfoBase();
    stateInfoBase.setIdentifier(identifier);
    stateInfoBase.setHandleValues(jo);
    return stateInfoBase;
  }
}
