/*
 * Defines the binary request and reply messages of the protocol, each a Request subtype that owns
 * a RequestHeader and serializes its own body. Encoding goes through toBytes, which writes the
 * header fields and then the body from toBodyBytes. Decoding goes through Request.decode, which
 * parses the header, rejects a version other than VERSION, and dispatches on the request number to
 * the matching subtype's fromBytes. Each fromBytes reads fields in the order its toBodyBytes
 * writes them, so the two must change together. Push/pull messages carry lists of op queue packs,
 * which can be split per pack and merged back into one reply.
 */
package com.naver.kaleido;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PrivProtocol {
    /**
     * The anonymous Object's enclosing class is PrivProtocol, so the logger is named after this
     * outer class without naming it literally.
     */
    static final Logger log = LoggerFactory.getLogger(new Object() {
    }.getClass().getEnclosingClass());

    public abstract static class Request {
        /**
         * Each reply number is its request number plus 1000, e.g. CLIENT_CREATE 101 and
         * CLIENT_CREATE_REPLY 1101. SERVER_PUSHONLY and SERVER_PING have no paired reply, and
         * SERVER_PING has no case in decode, so decoding it throws.
         */
        public static final short CLIENT_CREATE = 101,
                CLIENT_CREATE_REPLY = 1101,
                CLIENT_ACTIVATE = 102,
                CLIENT_ACTIVATE_REPLY = 1102,
                CLIENT_INACTIVATE = 103,
                CLIENT_PUSHPULL = 301,
                CLIENT_PUSHPULL_REPLY = 1301,
                SERVER_PUSHONLY = 401,
                CLIENT_USER_QUERY = 601,
        CLIENT_USER_QUERY_REPLY = 1601,
                SERVER_PING = 501;
        /**
         * Relative paths returned through getPath; types whose getProtocolPath returns null have
         * no path.
         */
        public static final String PATH_CLIENT_CREATE = "clients/create",
                PATH_CLIENT_ACTIVATE = "clients/activate",
                PATH_CLIENT_INACTIVATE = "clients/inactivate",
                PATH_CLIENT_PUSHPULL = "clients/pushpull",
                PATH_CLIENT_USER_QUERY = "clients/query/user";

        /**
         * Read once from Config when the class initializes. Every constructor without an explicit
         * version stamps this value, and decode(byte[]) drops any binary whose header carries a
         * different one.
         */
        public static final short VERSION = Config.getRequestVersion().shortValue();

        final RequestHeader header;

        /**
         * clientNum goes into the header unchanged. requestLen starts at 0 for a request built in
         * memory, and toString uses that to pick its short form.
         */
        protected Request(short requestNum, int clientNum) {
            this(VERSION, requestNum, clientNum);
        }

        protected Request(short versionNum, short requestNum, int clientNum) {
            header = new RequestHeader(versionNum, requestNum, clientNum, 0);
        }

        /**
         * Integer.MIN_VALUE marks a request sent without a client number, as ClientCreate does.
         * toString subtracts Integer.MIN_VALUE, so this prints as C#0.
         */
        protected Request(short requestNum) {
            this(requestNum, Integer.MIN_VALUE);
        }

        /**
         * Picks the subtype by header.requestNum and lets it parse body. The cast is unchecked, so
         * a caller whose T does not match gets a ClassCastException where the result is assigned.
         * An unknown request number throws KaleidoRuntimeException, which is unchecked because
         * this method declares nothing.
         */
        @SuppressWarnings(value = "unchecked")
        public static <T extends Request> T decode(RequestHeader header, byte[] body) {
            Request request;
            switch (header.requestNum) {
                case Request.CLIENT_CREATE:
                    request = ClientCreate.fromBytes(body);
                    break;
                case Request.CLIENT_CREATE_REPLY:
                    request = ClientCreateReply.fromBytes(header.clientNum, body);
                    break;
                case Request.CLIENT_ACTIVATE:
                    request = ClientActivate.fromBytes(header.clientNum, body);
                    break;
                case Request.CLIENT_ACTIVATE_REPLY:
                    request = ClientActivateReply.fromBytes(header.clientNum, body);
                    break;
                case Request.CLIENT_INACTIVATE:
                    request = ClientInactivate.fromBytes(header.clientNum, body);
                    break;
                case Request.CLIENT_PUSHPULL:
                    request = ClientPushPull.fromBytes(header.clientNum, body);
                    break;
                case Request.CLIENT_PUSHPULL_REPLY:
                    request = ClientPushPullReply.fromBytes(header.clientNum, body);
                    break;
                case Request.SERVER_PUSHONLY:
                    request = ServerPushOnly.fromBytes(header.clientNum, body);
                    break;
                case Request.CLIENT_USER_QUERY:
                    request = ClientUserQuery.fromBytes(header.clientNum, body);
                    break;
                case Request.CLIENT_USER_QUERY_REPLY:
                    request = ClientUserQueryReply.fromBytes(header.clientNum, body);
                    break;
                default:
                    throw new KaleidoRuntimeException("Unrecognized request");
            }
            // copy receives the parsed header only after the subtype constructor has built its
            // own, so whatever it carries over is not overwritten by those constructor defaults.
            request.header.copy(header);
            return (T) request;
        }

        /**
         * Returns null for null input, for a version other than VERSION (logged), or for an
         * IOException from header parsing (printed). The exception for an unknown request number
         * still propagates, since only IOException is caught. The body is everything after the
         * header; the header's length field does not bound it.
         */
        @SuppressWarnings(value = "unchecked")
        public static <T extends Request> T decode(byte[] binaryRequest) {
            if (binaryRequest == null) {
                return null;
            }
            try {
                RequestHeader header = RequestHeader.decode(binaryRequest);
                if (header.versionNum != VERSION) {
                    PrivProtocol.log.error("Version of request binary is not matched with decoder's: binary v{} vs. decoder v{}",
                            header.versionNum, VERSION);
                    return null;
                }
                // the body follows the 12-byte header
                return Request.decode(header, Arrays.copyOfRange(binaryRequest, RequestHeader.SIZE, binaryRequest.length));
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Subtypes return only their body bytes; toBytes adds the header and the length prefix.
         */
        protected abstract byte[] toBodyBytes();

        public short getRequestNum() {
            return header.requestNum;
        }

        public int getClientNum() {
            return header.clientNum;
        }

        public short getVersionNum() {
            return header.versionNum;
        }

        /**
         * Layout is versionNum (2 bytes), requestNum (2), clientNum (4), body length (4), then the
         * body, so an empty body gives 12 bytes. The body is built first because its length is
         * written before it; header.requestLen is not used here.
         */
        public byte[] toBytes() {
            ByteArrayOutputStream requestBytes = new ByteArrayOutputStream();
            DataOutputStream request = new DataOutputStream(requestBytes);
            try {
                byte[] bodyBytes = toBodyBytes();
                request.writeShort(header.versionNum);
                request.writeShort(header.requestNum);
                request.writeInt(header.clientNum);
                request.writeInt(bodyBytes.length);
                request.write(bodyBytes);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return requestBytes.toByteArray();
        }

        /**
         * Built by reflection over the runtime subclass's own declared fields, skipping static
         * ones such as ClientCreate.deviceInfo; the inherited header is not listed because
         * getDeclaredFields excludes superclass fields. List fields show their size, e.g.
         * opQueuePacks[2]. For a ClientActivateReply built in memory with code 1 and clientNum
         * Integer.MIN_VALUE+5, the result is [C#5-ClientActivateReply(1102) {"code":1 }].
         */
        @Override
        public String toString() {
            String className = this.getClass().getSimpleName();
            Field[] fields = this.getClass().getDeclaredFields();
            StringBuilder builder = new StringBuilder();
            // Widened to long before subtracting, so Integer.MAX_VALUE maps to 4294967295 instead
            // of overflowing; results run from 0 upward.
            long clientNumOffset = (long) this.header.clientNum - Integer.MIN_VALUE;
            // requestLen is above 0 only if something set it after construction. The printed size
            // adds the 12-byte header, e.g. requestLen 20 shows as 32bytes.
            if (this.header.requestLen > 0) {
                builder.append(String.format("[C#%d-%s(%d:%dbytes) {", clientNumOffset, className, this.header.requestNum,
                        this.header.requestLen + RequestHeader.SIZE));
            } else {
                builder.append(String.format("[C#%d-%s(%d) {", clientNumOffset, className, this.header.requestNum));
            }
            for (Field field : fields) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                // setAccessible lets private fields of subclasses be read. An
                // IllegalAccessException is rethrown as KaleidoRuntimeException.
                field.setAccessible(true);
                String fieldName = field.getName();
                Object fieldValue;
                try {
                    fieldValue = field.get(this);
                } catch (IllegalAccessException e) {
                    throw new KaleidoRuntimeException("Failed to parse request");
                }
                if (fieldValue instanceof List) {
                    builder.append(String.format("\"%s[%d]\":%s, ", fieldName, ((List<?>) fieldValue).size(), fieldValue));
                } else {
                    builder.append(String.format("\"%s\":%s, ", fieldName, fieldValue));
                }
            }
            // The last two characters are cut only when they are the trailing ", " of a field.
            return (builder.toString().endsWith(", ") ? builder.delete(builder.length() - 2, builder.length()) : builder).append(" }]").toString();
        }

        /**
         * Delegates to getProtocolPath. ClientCreateReply, ClientPushPullReply, ServerPushOnly and
         * ClientUserQueryReply return null, while ClientActivateReply returns the activate path.
         */
        public String getPath() {
            return getProtocolPath();
        }

        protected abstract String getProtocolPath();
    }

    /**
     * Sent with header clientNum Integer.MIN_VALUE. The body is cuid, the syncType byte and the
     * sysInfo string.
     */
    public static final class ClientCreate extends Request {
        /**
         * System property names copied into sysInfo; the field is static, so toString skips it.
         */
        private static final String[] deviceInfo = {
                "os.name",
                "os.version",
                "os.arch",
                "user.country",
                "user.language",
                "java.version"
        };
        public final PrivUid.Cuid cuid;
        public final byte syncType;
        public final String sysInfo;

        public ClientCreate(PrivUid.Cuid cuid, byte syncType, String sysInfo) {
            super(Request.CLIENT_CREATE);
            this.cuid = cuid;
            this.syncType = syncType;
            this.sysInfo = sysInfo;
        }

        /**
         * Builds sysInfo as a JSON object from the properties above, with dots turned into
         * underscores (os.name becomes key os_name). It adds the library name, library version,
         * protocol version and the initializing class name.
         */
        public ClientCreate(PrivUid.Cuid cuid, byte syncType) {
            super(Request.CLIENT_CREATE);
            this.cuid = cuid;
            this.syncType = syncType;

            JsonObject deviceInfoSet = new JsonObject();
            for (String infoName : deviceInfo) {
                deviceInfoSet.addProperty(infoName.replace(".", "_"), System.getProperty(infoName));
            }
            deviceInfoSet.addProperty("kaleido_library", Config.getLibrary());
            deviceInfoSet.addProperty("kaleido_library_version", Config.getVersion());
            deviceInfoSet.addProperty("kaleido_protocol_version", Config.getRequestVersion());
            deviceInfoSet.addProperty("java_init_class", KaleidoManager.getInitializedClassName());
            this.sysInfo = deviceInfoSet.toString();
        }

        /**
         * Java evaluates constructor arguments left to right, so the reads happen in the cuid,
         * byte, string order that toBodyBytes writes.
         */
        static ClientCreate fromBytes(byte[] binaryRequest) {
            PrivDeserializer.Deserializer in = PrivDeserializer.DeserializerBuilder.getDefault(binaryRequest);
            return new ClientCreate(in.readCuid(), in.readByte(), in.readString());
        }

        @Override
        protected byte[] toBodyBytes() {
            PrivSerializer.Serializer out = PrivSerializer.SerializerBuilder.getDefault();
            out.write(cuid);
            out.write(syncType);
            out.write(sysInfo);
            return out.finish();
        }

        @Override
        protected String getProtocolPath() {
            return Request.PATH_CLIENT_CREATE;
        }
    }

    public static final class ClientCreateReply extends Request {
        public final byte code;
        public final long createTime;
        public final PrivUid.Dtuid owner;

        public ClientCreateReply(int clientNum, byte code, long createTime, PrivUid.Dtuid owner) {
            super(Request.CLIENT_CREATE_REPLY, clientNum);
            this.code = code;
            this.createTime = createTime;
            this.owner = owner;
        }

        /**
         * owner is optional on the wire: toBodyBytes writes it only when non-null, and this reads
         * it only if bytes remain, so a null owner round-trips as null.
         */
        static ClientCreateReply fromBytes(int clientNum, byte[] binaryRequest) {
            PrivDeserializer.Deserializer in = PrivDeserializer.DeserializerBuilder.getDefault(binaryRequest);
            byte code = in.readByte();
            long epochTime = in.readLong();
            PrivUid.Dtuid owner = null;
            if (in.hasMore()) {
                owner = in.readDtuid();
            }
            return new ClientCreateReply(clientNum, code, epochTime, owner);
        }

        @Override
        protected byte[] toBodyBytes() {
            PrivSerializer.Serializer out = PrivSerializer.SerializerBuilder.getDefault();
            out.write(this.code);
            out.write(this.createTime);
            if (this.owner != null) {
                out.write(this.owner);
            }
            return out.finish();
        }

        @Override
        protected String getProtocolPath() {
            return null;
        }

        /**
         * OK is positive and both error codes are negative, so for these values the sign separates
         * success from failure.
         */
        public static class CODES {
            public final static byte OK = 0x01;
            public final static byte ERR_NOT_MATCHED_AUTHENTICATION = -102;
            public final static byte ERR_INVALID_SYNCAGENT = -101;
        }
    }

    public static final class ClientActivate extends Request {
        public final PrivUid.Cuid cuid;
        public final byte syncType;
        public final PrivUid.Dtuid owner;

        public ClientActivate(int clientNum, PrivUid.Cuid cuid, byte syncType, PrivUid.Dtuid owner) {
            super(Request.CLIENT_ACTIVATE, clientNum);
            this.cuid = cuid;
            this.syncType = syncType;
            this.owner = owner;
        }

        /**
         * Unlike ClientCreateReply, owner is written and read unconditionally, so every body must
         * contain it after cuid and syncType.
         */
        static ClientActivate fromBytes(int clientNum, byte[] binaryRequest) {
            PrivDeserializer.Deserializer in = PrivDeserializer.DeserializerBuilder.getDefault(binaryRequest);
            return new ClientActivate(clientNum, in.readCuid(), in.readByte(), in.readDtuid());
        }

        @Override
        protected byte[] toBodyBytes() {
            PrivSerializer.Serializer out = PrivSerializer.SerializerBuilder.getDefault();
            out.write(this.cuid);
            out.write(this.syncType);
            out.write(this.owner);
            return out.finish();
        }

        @Override
        protected String getProtocolPath() {
            return Request.PATH_CLIENT_ACTIVATE;
        }
    }

    public static final class ClientActivateReply extends Request {
        public final byte code;

        public ClientActivateReply(int clientNum, byte code) {
            super(Request.CLIENT_ACTIVATE_REPLY, clientNum);
            this.code = code;
        }

        static ClientActivateReply fromBytes(int clientNum, byte[] binaryRequest) {
            PrivDeserializer.Deserializer in = PrivDeserializer.DeserializerBuilder.getDefault(binaryRequest);
            return new ClientActivateReply(clientNum, in.readByte());
        }

        @Override
        protected byte[] toBodyBytes() {
            PrivSerializer.Serializer out = PrivSerializer.SerializerBuilder.getDefault();
            out.write(this.code);
            return out.finish();
        }

        @Override
        protected String getProtocolPath() {
            return Request.PATH_CLIENT_ACTIVATE;
        }

        /**
         * As with the create reply, OK is positive and every error code listed here is negative.
         */
        public static final class CODES {
            public static final byte OK = 0x01,
                    ERR_INVALID_CUID = -2,
                    ERR_INVALID_SYNCAGENT = -1,
                    ERR_NOT_MATCHED_CUID = -3,
                    ERR_NOT_MATCHED_OWNER = -4;
        }
    }

    /**
     * Carries no body: toBodyBytes writes nothing and fromBytes ignores binaryRequest, so only the
     * header matters.
     */
    public static final class ClientInactivate extends Request {
        public ClientInactivate(int clientNum) {
            super(Request.CLIENT_INACTIVATE, clientNum);
        }

        static ClientInactivate fromBytes(int clientNum, byte[] binaryRequest) {
            return new ClientInactivate(clientNum);
        }

        @Override
        protected byte[] toBodyBytes() {
            PrivSerializer.Serializer out = PrivSerializer.SerializerBuilder.getDefault();
            return out.finish();
        }

        @Override
        protected String getProtocolPath() {
            return Request.PATH_CLIENT_INACTIVATE;
        }
    }

    /**
     * The body is pushPullId, the pack count, then each pack's toBytes result written as one byte
     * array and read back with readByteArray.
     */
    public static final class ClientPushPull extends Request {
        public final int pushPullId;
        public final List<PrivOpQueuePack.OpQueuePack> opQueuePacks;

        public ClientPushPull(int clientNum, int pushPullId, List<PrivOpQueuePack.OpQueuePack> opQueuePacks) {
            super(Request.CLIENT_PUSHPULL, clientNum);
            this.pushPullId = pushPullId;
            this.opQueuePacks = opQueuePacks;
        }

        /**
         * Wraps the single pack in a new mutable ArrayList.
         */
        public ClientPushPull(int clientNum, int pushPullId, PrivOpQueuePack.OpQueuePack singleOpQueuePack) {
            super(Request.CLIENT_PUSHPULL, clientNum);
            this.pushPullId = pushPullId;
            this.opQueuePacks = new ArrayList<>();
            this.opQueuePacks.add(singleOpQueuePack);
        }

        /**
         * The count is read first and drives the loop; a count of 0 or less yields an empty list.
         */
        static ClientPushPull fromBytes(int clientNum, byte[] binaryRequest) {
            PrivDeserializer.Deserializer in = PrivDeserializer.DeserializerBuilder.getDefault(binaryRequest);
            int pushPullId = in.readInt();
            int numOfOpQueuePacks = in.readInt();
            List<PrivOpQueuePack.OpQueuePack> opQueuePacks = new ArrayList<>();
            for (int i = 0; i < numOfOpQueuePacks; ++i) {
                byte[] binaryOpQueuePack = in.readByteArray();
                opQueuePacks.add(PrivOpQueuePack.OpQueuePack.fromBytes(binaryOpQueuePack));
            }
            return new ClientPushPull(clientNum, pushPullId, opQueuePacks);
        }

        /**
         * True as soon as any pack has queued operations or a create or delete bit. No packs, or
         * only packs with none of these, gives false.
         */
        public boolean requireLock() {
            for (PrivOpQueuePack.OpQueuePack opQueuePack : opQueuePacks) {
                if (opQueuePack.getOpQueue().size() > 0 ||
                        opQueuePack.hasCreateBit() ||
                        opQueuePack.hasDeleteBit()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        protected byte[] toBodyBytes() {
            PrivSerializer.Serializer out = PrivSerializer.SerializerBuilder.getDefault();
            out.write(pushPullId);
            out.write(opQueuePacks.size());
            for (PrivOpQueuePack.OpQueuePack opQueuePack : opQueuePacks) {
                out.write(opQueuePack.toBytes());
            }
            return out.finish();
        }

        /**
         * Keyed by each pack's Dtuid; if two packs share one, HashMap keeps the later pack's
         * checkpoint.
         */
        public Map<PrivUid.Dtuid, PrivCheckPoint.CheckPoint> getCheckPoints() {
            Map<PrivUid.Dtuid, PrivCheckPoint.CheckPoint> map = new HashMap<>();
            for (PrivOpQueuePack.OpQueuePack opQueuePack : opQueuePacks) {
                map.put(opQueuePack.getDtuid(), opQueuePack.getCheckPoint());
            }
            return map;
        }

        /**
         * Splits into one single-pack ClientPushPull per pack, each with this clientNum and
         * pushPullId and a fresh header at VERSION. Entries are keyed by the Dtuid's string, so a
         * later pack with the same string replaces the earlier one. ClientPushPullReply.unite can
         * merge the per-pack replies again.
         */
        public Map<String, ClientPushPull> separateRequests() {
            Map<String, ClientPushPull> map = new HashMap<>();
            for (PrivOpQueuePack.OpQueuePack opQueuePack : opQueuePacks) {
                ClientPushPull clientPushPull = new ClientPushPull(this.getClientNum(), pushPullId, opQueuePack);
                map.put(opQueuePack.getDtuid().toString(), clientPushPull);
            }
            return map;
        }

        @Override
        protected String getProtocolPath() {
            return Request.PATH_CLIENT_PUSHPULL;
        }
    }

    /**
     * Same body layout as ClientPushPull: pushPullId, count, then each pack as a byte array.
     */
    public static final class ClientPushPullReply extends Request {
        public final int pushPullId;
        public final List<PrivOpQueuePack.OpQueuePack> opQueuePacks;

        public ClientPushPullReply(int clientNum, int pushPullId, List<PrivOpQueuePack.OpQueuePack> opQueuePacks) {
            super(Request.CLIENT_PUSHPULL_REPLY, clientNum);
            this.pushPullId = pushPullId;
            this.opQueuePacks = opQueuePacks;
        }

        /**
         * Wraps the pack in a one-element list built by an anonymous ArrayList subclass; the list
         * stays mutable.
         */
        public ClientPushPullReply(int clientNum, int pushPullId, final PrivOpQueuePack.OpQueuePack singleOpQueuePack) {
            this(clientNum, pushPullId, new ArrayList<PrivOpQueuePack.OpQueuePack>() {{
                add(singleOpQueuePack);
            }});
        }

        static ClientPushPullReply fromBytes(int clientNum, byte[] binaryRequest) {
            PrivDeserializer.Deserializer in = PrivDeserializer.DeserializerBuilder.getDefault(binaryRequest);
            int pushPullId = in.readInt();
            int numOfOpQueuePacks = in.readInt();
            List<PrivOpQueuePack.OpQueuePack> opQueuePacks = new ArrayList<>();
            for (int i = 0; i < numOfOpQueuePacks; ++i) {
                byte[] binaryOpQueuePack = in.readByteArray();
                opQueuePacks.add(PrivOpQueuePack.OpQueuePack.fromBytes(binaryOpQueuePack));
            }
            return new ClientPushPullReply(clientNum, pushPullId, opQueuePacks);
        }

        /**
         * Concatenates the packs of all queued replies in the queue's iteration order, e.g.
         * replies with 2 and 1 packs give 3. Their own headers and pushPullIds are dropped in
         * favour of the given clientNum and pushPullId. The queue is only iterated, not drained,
         * and an empty queue gives a reply with no packs.
         */
        public static ClientPushPullReply unite(ConcurrentLinkedQueue<ClientPushPullReply> replies, int clientNum, int pushPullId) {
            List<PrivOpQueuePack.OpQueuePack> opQueuePacks = new ArrayList<>();
            for (ClientPushPullReply reply : replies) {
                for (PrivOpQueuePack.OpQueuePack opQueue : reply.opQueuePacks) {
                    opQueuePacks.add(opQueue);
                }
            }
            return new ClientPushPullReply(clientNum, pushPullId, opQueuePacks);
        }

        @Override
        protected byte[] toBodyBytes() {
            PrivSerializer.Serializer out = PrivSerializer.SerializerBuilder.getDefault();
            out.write(pushPullId);
            out.write(opQueuePacks.size());
            for (PrivOpQueuePack.OpQueuePack opQueuePack : opQueuePacks) {
                out.write(opQueuePack.toBytes());
            }
            return out.finish();
        }

        @Override
        protected String getProtocolPath() {
            return null;
        }
    }

    /**
     * The body is the pack count followed by each pack's bytes, without the pushPullId that
     * push/pull messages put first.
     */
    public static final class ServerPushOnly extends Request {
        public final List<PrivOpQueuePack.OpQueuePack> opQueuePackMap;

        /**
         * Starts with an empty, mutable ArrayList.
         */
        public ServerPushOnly(int clientNum) {
            super(Request.SERVER_PUSHONLY, clientNum);
            this.opQueuePackMap = new ArrayList<>();
        }

        public ServerPushOnly(int clientNum, List<PrivOpQueuePack.OpQueuePack> opQueuePackMap) {
            super(Request.SERVER_PUSHONLY, clientNum);
            this.opQueuePackMap = opQueuePackMap;
        }

        static ServerPushOnly fromBytes(int clientNum, byte[] binaryRequest) {
            PrivDeserializer.Deserializer in = PrivDeserializer.DeserializerBuilder.getDefault(binaryRequest);
            int numOfOpQueuePacks = in.readInt();
            List<PrivOpQueuePack.OpQueuePack> opQueuePackMap = new ArrayList<>();
            for (int i = 0; i < numOfOpQueuePacks; ++i) {
                byte[] binaryOpQueuePack = in.readByteArray();
                opQueuePackMap.add(PrivOpQueuePack.OpQueuePack.fromBytes(binaryOpQueuePack));
            }
            return new ServerPushOnly(clientNum, opQueuePackMap);
        }

        @Override
        protected byte[] toBodyBytes() {
            PrivSerializer.Serializer out = PrivSerializer.SerializerBuilder.getDefault();
            out.write(opQueuePackMap.size());
            for (PrivOpQueuePack.OpQueuePack opQueuePack : opQueuePackMap) {
                out.write(opQueuePack.toBytes());
            }
            return out.finish();
        }

        @Override
        protected String getProtocolPath() {
            return null;
        }
    }

    public static final class ClientUserQuery extends Request {
        public final String userId;
        public final boolean makeIfNotExist;

        public ClientUserQuery(int clientNum, String userId, boolean makeIfNotExist) {
            super(Request.CLIENT_USER_QUERY, clientNum);
            this.userId = userId;
            this.makeIfNotExist = makeIfNotExist;
        }

        static ClientUserQuery fromBytes(int clientNum, byte[] binaryRequest) {
            PrivDeserializer.Deserializer in = PrivDeserializer.DeserializerBuilder.getDefault(binaryRequest);
            String userId = in.readString();
            // makeIfNotExist is optional when reading: a body that ends after userId decodes as
            // false, though toBodyBytes always writes it.
            boolean makeIfNotExist = in.hasMore() ? in.readBoolean() : false;
            return new ClientUserQuery(clientNum, userId, makeIfNotExist);
        }

        @Override
        protected byte[] toBodyBytes() {
            PrivSerializer.Serializer out = PrivSerializer.SerializerBuilder.getDefault();
            out.write(userId);
            out.write(makeIfNotExist);
            return out.finish();
        }

        @Override
        protected String getProtocolPath() {
            return Request.PATH_CLIENT_USER_QUERY;
        }
    }

    public static final class ClientUserQueryReply extends Request {
        public final PrivUid.Dtuid uid;
        public final String userId;

        public ClientUserQueryReply(int clientNum, PrivUid.Dtuid uid, String userId) {
            super(Request.CLIENT_USER_QUERY_REPLY, clientNum);
            this.uid = uid;
            this.userId = userId;
        }

        /**
         * Reads uid before userId, the order toBodyBytes writes them.
         */
        static ClientUserQueryReply fromBytes(int clientNum, byte[] binaryRequest) {
            PrivDeserializer.Deserializer in = PrivDeserializer.DeserializerBuilder.getDefault(binaryRequest);
            PrivUid.Dtuid uid = in.readDtuid();
            String userId = in.readString();
            return new ClientUserQueryReply(clientNum, uid, userId);
        }

        @Override
        protected byte[] toBodyBytes() {
            PrivSerializer.Serializer out = PrivSerializer.SerializerBuilder.getDefault();
            out.write(uid);
            out.write(userId);
            return out.finish();
        }

        @Override
        protected String getProtocolPath() {
            return null;
        }
    }

    /**
     * ERR_USER_NOT_FOUND and ERR_INVALID_CLIENT_NUM share 404, so a status value alone cannot tell
     * them apart, and both cannot be case labels in one switch.
     */
    public static final class HTTP_CODES {
        public static final int ERR_FORBIDDEN = 403,
                ERR_INVALID_AUTHENTICATION = 401,
                ERR_USER_NOT_FOUND = 404,
                ERR_BAD_REQUEST = 400,
                ERR_INTERNAL_SERVER = 500,
                ERR_INVALID_CLIENT_NUM = 404,
                ERR_INVALID_SERVICE_ID_OR_KEY = 499,
                OK = 200;
    }
}
