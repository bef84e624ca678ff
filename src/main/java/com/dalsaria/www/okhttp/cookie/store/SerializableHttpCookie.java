/*
 * Wraps an OkHttp Cookie so it can go through Java serialization: writeObject writes its fields by
 * hand, readObject rebuilds a Cookie from them, and getCookie returns the rebuilt one when
 * present, otherwise the wrapped one.
 */
package com.dalsaria.www.okhttp.cookie.store;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import okhttp3.Cookie;

public class SerializableHttpCookie implements Serializable {
    /**
     * Fixed so streams written earlier stay readable; changing it makes them fail to load.
     */
    private static final long serialVersionUID = 6374381323722046732L;

    /**
     * Transient because Cookie is not serialized directly; after deserialization this is null and
     * clientCookie holds the value.
     */
    private transient final Cookie cookie;
    private transient Cookie clientCookie;

    public SerializableHttpCookie(Cookie cookie){
        this.cookie=cookie;
    }

    public Cookie getCookie() {
        Cookie bestCookie=cookie;
        if(clientCookie!=null){
            bestCookie=clientCookie;
        }
        return bestCookie;
    }

    //实现自己的序列化方式
    private void writeObject(ObjectOutputStream ostream) throws IOException {
        ostream.writeObject(cookie.name());
        ostream.writeObject(cookie.value());
        ostream.writeLong(cookie.expiresAt());
        ostream.writeObject(cookie.domain());
        ostream.writeObject(cookie.path());
        ostream.writeBoolean(cookie.secure());
        ostream.writeBoolean(cookie.httpOnly());
        ostream.writeBoolean(cookie.hostOnly());
        ostream.writeBoolean(cookie.persistent());
    }

    private void readObject(ObjectInputStream inputStream) throws IOException, ClassNotFoundException {
        String name = (String) inputStream.readObject();
        String value = (String) inputStream.readObject();
        long expiresAt = inputStream.readLong();
        String domain = (String) inputStream.readObject();
        String path = (String) inputStream.readObject();
        boolean secure = inputStream.readBoolean();
        boolean httponly = inputStream.readBoolean();
        boolean hostOnly = inputStream.readBoolean();
        // persistent flag, not used by the builder
        inputStream.readBoolean();

        Cookie.Builder builder = new Cookie.Builder().name(name).value(value).expiresAt(expiresAt);
        // A host-only cookie is rebuilt with hostOnlyDomain so it matches only that exact host;
        // otherwise domain lets subdomains match too.
        builder = hostOnly ? builder.hostOnlyDomain(domain) : builder.domain(domain);
        builder = builder.path(path);
        builder = secure ? builder.secure() : builder;
        builder = httponly ? builder.httpOnly() : builder;
        clientCookie = builder.build();
    }


}
