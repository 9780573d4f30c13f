package com.cylavan.exceptions;

import com.cylavan.Server;
import com.cylavan.Type;
import com.cylavan.TypeCollection;

/**
 * Thrown when a server has no type of the given name or class ID. When the server's types are
 * known, the message lists them.
 */
public final class TypeNotFoundException extends RuntimeException {
    private static final long serialVersionUID = -7512281675946013384L;

    TypeNotFoundException(String typeName, Server server) {
        super(withDetails(Res.formatKey("NO_SUCH_TYPE_NAME_FMT", describe(typeName, server)), server));
    }

    TypeNotFoundException(int typeID, Server server) {
        super(withDetails(Res.formatKey("NO_SUCH_TYPE_ID_FMT", describe(new Integer(typeID), server)), server));
    }

    /**
     * The type, then the server's repository ID, address and port; parts the server cannot give
     * yet are left empty.
     */
    private static Object[] describe(Object type, Server server) {
        Object[] args = new Object[]{type, "", "", ""};
        if (server != null) {
            try {
                args[1] = server.getRepositoryID();
                args[2] = server.getAddress();
                args[3] = new Integer(server.getPort());
            } catch (RuntimeException e) {
                // not connected: the remaining parts stay empty
            }
        }
        return args;
    }

    /**
     * Appends the names of the server's types, if its type list is loaded.
     */
    private static String withDetails(String message, Server server) {
        Object[] types;
        try {
            TypeCollection collection = server == null ? null : server.getTypes();
            types = collection == null ? null : collection.toArray();
        } catch (IllegalStateException e) {
            types = null;  // not logged on
        }
        if (types == null || types.length == 0)
            return message;
        String list = ((Type) types[0]).getName();
        for (int i = 1; i < types.length; i++)
            list = Res.formatKey("LIST_FMT", new Object[]{list, ((Type) types[i]).getName()});
        return Res.formatKey("TYPE_NOT_FOUND_DETAILS_FMT", new Object[]{message, list});
    }
}
