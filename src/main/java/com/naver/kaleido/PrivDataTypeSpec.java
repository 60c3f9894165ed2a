/*
 * Describes the generic shape of a data structure (an optional key class, value class and size)
 * and converts it to and from a tagged byte form. toBytes writes a tag byte and then its value for
 * each field that is set. fromBytes reads tag-value pairs until the deserializer runs out, so
 * absent fields stay null. Classes are stored as Class objects but travel as FullGenericType
 * codes, and hashCode and equivalent compare those codes rather than the classes.
 */
package com.naver.kaleido;

class PrivDataTypeSpec {
    public static final class FullDataTypeSpec implements DataTypeSpec {
        /**
         * These tag bytes come before each field in the serialized form, so toBytes and fromBytes
         * must agree on them.
         */
        private final static byte KEY_TYPE = 0;
        private final static byte VALUE_TYPE = 1;
        private final static byte SIZE = 2;

        private Class<?> keyClass;
        private Class<?> valueClass;
        private Integer size;

        public FullDataTypeSpec() {
        }

        /**
         * Constructors that take Class objects validate them through GenericUtil first, while the
         * FullGenericType constructors take the enum's class as it is.
         */
        public FullDataTypeSpec(Class<?> keyClass, Class<?> valueClass) {
            GenericUtil.checkPermitableKeyClass(null, keyClass);
            GenericUtil.checkPermitableClass(null, valueClass);
            this.keyClass = keyClass;
            this.valueClass = valueClass;
        }

        public FullDataTypeSpec(PrivGenericType.FullGenericType keyType, PrivGenericType.FullGenericType valueType) {
            this.keyClass = keyType.clazz;
            this.valueClass = valueType.clazz;
        }

        public FullDataTypeSpec(Class<?> valueClass) {
            GenericUtil.checkPermitableClass(null, valueClass);
            this.valueClass = valueClass;
        }

        public FullDataTypeSpec(Class<?> valueClass, Integer size) {
            GenericUtil.checkPermitableClass(null, valueClass);
            this.valueClass = valueClass;
            this.size = size;
        }

        public FullDataTypeSpec(PrivGenericType.FullGenericType type) {
            valueClass = type.clazz;
        }

        public FullDataTypeSpec(PrivGenericType.FullGenericType type, Integer size) {
            valueClass = type.clazz;
            this.size = size;
        }

        /**
         * A null payload yields null, not an empty spec. Tags may arrive in any order, and a
         * repeated tag overwrites the earlier value. A type code with no matching FullGenericType
         * throws from fromCode.
         */
        public static FullDataTypeSpec fromBytes(byte[] payload) {
            if (payload == null) {
                return null;
            }

	        FullDataTypeSpec typeSpec = new FullDataTypeSpec();
            PrivDeserializer.Deserializer deserializer = PrivDeserializer.DeserializerBuilder.getDefault(payload);

            while (deserializer.hasMore()) {
                byte tag = deserializer.readByte();

                switch (tag) {
                    case KEY_TYPE:
                        typeSpec.keyClass = PrivGenericType.FullGenericType.fromCode(deserializer.readByte()).clazz;
                        break;
                    case VALUE_TYPE:
                        typeSpec.valueClass = PrivGenericType.FullGenericType.fromCode(deserializer.readByte()).clazz;
                        break;
                    case SIZE:
                        typeSpec.size = deserializer.readInt();
                        break;
                }
            }

            return typeSpec;
        }

        @Override
        public Class<?> getKeyClass() {
            return keyClass;
        }

        @Override
        public Class<?> getValueClass() {
            return valueClass;
        }

        /**
         * A null keyClass maps to FullGenericType.NULL, and a class with no enum entry maps to
         * JSON.
         */
        public PrivGenericType.FullGenericType getFullKeyType() {
            return PrivGenericType.FullGenericType.fromClass(this.keyClass);
        }

        public PrivGenericType.FullGenericType getFullValueType() {
            return PrivGenericType.FullGenericType.fromClass(valueClass);
        }

        @Override
        public Integer getSize() {
            return size;
        }

        /**
         * Example: key String, value Integer and size 3 write tag 0, code 5, tag 1, code 2, tag 2
         * and then the int 3.
         */
        public byte[] toBytes() {
            PrivSerializer.Serializer serializer = PrivSerializer.SerializerBuilder.getDefault();

            if (keyClass != null) {
                serializer.write(KEY_TYPE);
                serializer.write(getFullKeyType().code);
            }

            if (valueClass != null) {
                serializer.write(VALUE_TYPE);
                serializer.write(getFullValueType().code);
            }

            if (size != null) {
                serializer.write(SIZE);
                serializer.write(size);
            }

            return serializer.finish();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            FullDataTypeSpec fullTypeSpec = (FullDataTypeSpec) o;

            // Compares raw Class identity, so two specs whose classes differ but map to the same
            // FullGenericType are unequal here yet may still be equivalent.
            if (getKeyClass() != fullTypeSpec.getKeyClass()) {
                return false;
            }

            if (getValueClass() != fullTypeSpec.getValueClass()) {
                return false;
            }

            if (size != null ? !size.equals(fullTypeSpec.size) : fullTypeSpec.size != null) {
                return false;
            }

            return true;
        }

        /**
         * Works like equals but compares the FullGenericType of key and value; for example, two
         * different POJO value classes both map to JSON and so count as equivalent.
         */
        public boolean equivalent(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            FullDataTypeSpec fullTypeSpec = (FullDataTypeSpec) o;

            if (getFullKeyType() != fullTypeSpec.getFullKeyType()) {
                return false;
            }

            if (getFullValueType() != fullTypeSpec.getFullValueType()) {
                return false;
            }

            if (size != null ? !size.equals(fullTypeSpec.size) : fullTypeSpec.size != null) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            // Builds the hash from the mapped enum types, so specs that are equal, and also specs
            // that are only equivalent, hash alike.
            int result = getFullKeyType().hashCode();
            result = 31 * result + getFullValueType().hashCode();
            result = 31 * result + (size != null ? size.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            // An all-null spec prints as an empty string; key String, value Integer and size 3
            // print as <String, Integer>[3].
            if (keyClass == null && valueClass == null && size == null) {
                return "";
            }

            String type = "";

            if (keyClass != null || valueClass != null) {
                type += "<";
            }

            if (keyClass != null) {
                type += keyClass.getSimpleName() + ", ";
            }

            if (valueClass != null) {
                type += valueClass.getSimpleName() + ">";
            }

            if (size != null) {
                type += "[" + size + "]";
            }

            return type;
        }
    }

}
