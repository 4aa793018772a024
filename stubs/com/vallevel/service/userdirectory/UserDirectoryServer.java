package com.vallevel.service.userdirectory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.vallevel.tools.IoUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the NAB user-directory REST server, on 127.0.0.1: users (signed in with an NWB
 * token or basic login/password), their device agents, contacts and stores, answered as the
 * user-directory connectors read them. Base URL: {@link #getUrl()}.
 */
public class UserDirectoryServer
{
    private static class User
    {
        String login;
        String password;
        String token;
        String msisdn;
        String email;
        String firstName;
        String lastName;
        int version = 1;
        final List<Map<String, String>> agents = new ArrayList<Map<String, String>>();
        final List<String[]> contacts = new ArrayList<String[]>();
    }

    private static class Reply
    {
        int status;
        final Map<String, String> headers = new LinkedHashMap<String, String>();
        String body = "";

        Reply(int status, String body)
        {
            this.status = status;
            this.body = body;
        }
    }

    private static final Pattern TOKEN = Pattern.compile("NWB token=\"([^\"]*)\"");
    private static final Pattern GTE = Pattern.compile("modificationDate GTE (\\S+)");

    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private HttpServer server;
    private int maxDeviceAgents = 5;
    private int nextAgentId = 1;

    public synchronized void start() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ud", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                serve(exchange);
            }
        });
        server.start();
    }

    public synchronized void stop()
    {
        server.stop(0);
    }

    /**
     * The user directory's URL (the login's nab_url).
     */
    public String getUrl()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/ud";
    }

    public synchronized void addUser(String login, String password, String token, String msisdn)
    {
        User user = new User();
        user.login = login;
        user.password = password;
        user.token = token;
        user.msisdn = msisdn;
        users.put(login, user);
    }

    /**
     * A contact of the user's address book, changed at that date (ISO 8601 UTC), with an icon.
     */
    public synchronized void addContact(String login, String modificationDate, String icon)
    {
        users.get(login).contacts.add(new String[] { modificationDate, icon });
    }

    /**
     * How many device agents an account may have; one more is refused with 412.
     */
    public synchronized void setMaxDeviceAgents(int max)
    {
        maxDeviceAgents = max;
    }

    /**
     * The user's device agents as the server keeps them (the form fields they were sent with).
     */
    public synchronized List<Map<String, String>> getDeviceAgents(String login)
    {
        return new ArrayList<Map<String, String>>(users.get(login).agents);
    }

    private void serve(HttpExchange exchange) throws IOException
    {
        Reply reply;
        synchronized (this)
        {
            Map<String, String> headers = new HashMap<String, String>();
            for (String name : exchange.getRequestHeaders().keySet())
                headers.put(name.toLowerCase(), exchange.getRequestHeaders().getFirst(name));
            String body = new String(IoUtils.readBytes(exchange.getRequestBody()), StandardCharsets.UTF_8);
            reply = handle(exchange.getRequestMethod(), exchange.getRequestURI(), headers, body);
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        for (Map.Entry<String, String> header : reply.headers.entrySet())
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        boolean noBody = reply.status == 304 || bytes.length == 0;
        exchange.sendResponseHeaders(reply.status, noBody ? -1 : bytes.length);
        if (!noBody)
        {
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
        }
        exchange.close();
    }

    private User authenticate(Map<String, String> headers)
    {
        String authorization = headers.get("authorization");
        if (authorization == null)
            return null;
        Matcher token = TOKEN.matcher(authorization);
        if (token.find())
        {
            for (User user : users.values())
            {
                if (token.group(1).equals(user.token))
                    return user;
            }
            return null;
        }
        if (authorization.startsWith("Basic "))
        {
            String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            User user = users.get(credentials[0]);
            if (user != null && credentials.length == 2 && credentials[1].equals(user.password))
                return user;
        }
        return null;
    }

    private Reply handle(String method, URI uri, Map<String, String> headers, String body)
    {
        String base = getUrl();
        String path = uri.getPath().substring("/ud".length());
        Map<String, String> query = parseForm(uri.getRawQuery());
        Map<String, String> form = parseForm(body);

        if (path.equals("/deployment"))
            return xml("<deployment><provisionningUrl>" + base + "/provisioning</provisionningUrl><forgotPasswordUrl>" + base
                    + "/forgotpassword</forgotPasswordUrl><dmService>" + base + "/dm</dmService><syncMlService>" + base
                    + "/syncml</syncMlService></deployment>");
        if (path.equals("/provisioning") && method.equals("POST"))
            return provision(form);
        if (path.equals("/forgotpassword"))
        {
            for (User user : users.values())
            {
                if (query.get("email") != null && query.get("email").equals(user.email))
                    return xml("<result>0</result>");
            }
            return new Reply(404, "");
        }
        if (path.equals("/devicekey"))
        {
            if (query.get("x-vox-key") == null)
                return new Reply(404, "");
            return new Reply(200, sha1(query.get("x-vox-key")));
        }

        User user = authenticate(headers);
        if (user == null)
        {
            Reply reply = new Reply(401, "<error>unauthorized</error>");
            reply.headers.put("WWW-Authenticate", "Basic realm=\"ud\"");
            return reply;
        }
        String userUrl = base + "/users/" + user.login;
        if (path.isEmpty() || path.equals("/"))
            return xml("<userResponse><user uri=\"" + userUrl + "\"/></userResponse>");
        if (path.equals("/batch") && method.equals("POST"))
            return batch(form.get("batch"), user);
        if (!path.startsWith("/users/" + user.login))
            return new Reply(403, "<error>forbidden</error>");

        String rest = path.substring(("/users/" + user.login).length());
        if (rest.isEmpty())
            return userInfo(user, userUrl, headers.get("if-none-match"));
        if (rest.equals("/deviceagents") && method.equals("POST"))
            return createDeviceAgent(user, userUrl, form);
        if (rest.equals("/deviceagents"))
            return deviceAgents(user, userUrl);
        if (rest.startsWith("/deviceagents/") && method.equals("PUT"))
            return updateDeviceAgent(user, rest.substring("/deviceagents/".length()), form);
        if (rest.equals("/summary"))
            return xml("<summary><contactNb>" + user.contacts.size() + "</contactNb><contactCombinedNb>" + user.contacts.size()
                    + "</contactCombinedNb><contactInTrashNb>0</contactInTrashNb><usedSpace>" + user.contacts.size() * 1024
                    + "</usedSpace><availableSpace>1073741824</availableSpace></summary>");
        if (rest.equals("/accounts"))
            return xml("<accounts><account uri=\"" + userUrl + "/accounts/addressbook\"><name>" + escape(user.login) + "</name></account></accounts>");
        if (rest.equals("/rhm"))
            return xml("<rhm><commands uri=\"" + userUrl + "/rhm/commands\"/><locations uri=\"" + userUrl
                    + "/rhm/locations\"/><profiles uri=\"" + userUrl + "/rhm/profiles\"/></rhm>");
        if (rest.equals("/rhm/profiles"))
            return profiles(user, userUrl, query.get("filter"));
        if (rest.equals("/contacts"))
            return contacts(user, query, headers.get("if-none-match"));
        if (rest.equals("/sms"))
            return xml("<smsStore><sms uri=\"" + userUrl + "/sms/items\" etag=\"s1\"/></smsStore>");
        if (rest.equals("/mms"))
            return xml("<mmsStore><mms uri=\"" + userUrl + "/mms/items\" etag=\"m1\"/></mmsStore>");
        if (rest.equals("/calllog"))
            return xml("<callLogStore><callLogs uri=\"" + userUrl + "/calllog/items\" etag=\"c1\"/></callLogStore>");
        if (rest.equals("/filer"))
            return xml("<filer><albumRootFolder uri=\"" + userUrl + "/filer/albums\" etag=\"f1\"/></filer>");
        return new Reply(404, "<error>not found</error>");
    }

    private Reply provision(Map<String, String> form)
    {
        String login = form.get("login") != null ? form.get("login") : form.get("msisdn");
        if (login == null || users.containsKey(login))
            return new Reply(409, "<userResponse><result>1</result><errorCode>1002</errorCode></userResponse>");
        addUser(login, form.get("password"), null, form.get("msisdn"));
        User user = users.get(login);
        user.email = form.get("email");
        user.firstName = form.get("firstName");
        user.lastName = form.get("lastName");
        Reply reply = xml("<userResponse><result>0</result></userResponse>");
        reply.status = 201;
        reply.headers.put("Location", getUrl() + "/users/" + login);
        return reply;
    }

    private Reply userInfo(User user, String userUrl, String ifNoneMatch)
    {
        String etag = "u" + user.version;
        if (etag.equals(ifNoneMatch))
            return new Reply(304, "");
        StringBuilder xml = new StringBuilder("<User etag=\"" + etag + "\"><cosId>1</cosId><userStatus>ACTIVE</userStatus>");
        element(xml, "email", user.email);
        element(xml, "firstName", user.firstName);
        element(xml, "lastName", user.lastName);
        element(xml, "msisdn", user.msisdn);
        element(xml, "login", user.login);
        element(xml, "syncHistory", userUrl + "/synchistory");
        element(xml, "deviceAgent", userUrl + "/deviceagents");
        xml.append("<services>");
        String[][] services = { { "ADDRESSBOOK", "/contacts" }, { "SMS", "/sms" }, { "MMS", "/mms" }, { "CALL_LOG", "/calllog" },
                { "FILER", "/filer" }, { "REMOTE_HANDSET_MANAGEMENT", "/rhm" } };
        for (String[] service : services)
        {
            xml.append("<service uri=\"").append(userUrl).append("/services/").append(service[0]).append("\" data-uri=\"").append(userUrl)
                    .append(service[1]).append("\" etag=\"1\"><serviceStatus>ACTIVE</serviceStatus><serviceType>").append(service[0])
                    .append("</serviceType></service>");
        }
        xml.append("</services>");
        element(xml, "dataSummary", userUrl + "/summary");
        element(xml, "account", userUrl + "/accounts");
        return xml(xml.append("</User>").toString());
    }

    private Reply deviceAgents(User user, String userUrl)
    {
        StringBuilder xml = new StringBuilder("<deviceAgents>");
        for (Map<String, String> agent : user.agents)
        {
            xml.append("<deviceAgent uri=\"").append(userUrl).append("/deviceagents/").append(agent.get("id")).append("\" etag=\"a")
                    .append(agent.get("version")).append("\">");
            element(xml, "label", agent.get("deviceType"));
            element(xml, "deviceId", agent.get("deviceId"));
            element(xml, "appId", agent.get("appId"));
            element(xml, "deviceType", agent.get("deviceType"));
            element(xml, "addressTokenStatus", agent.get("addressToken") != null ? "VALID" : "NONE");
            element(xml, "addressMsisdn", agent.get("addressMsisdn"));
            element(xml, "addressPreference", "TOKEN");
            xml.append("</deviceAgent>");
        }
        return xml(xml.append("</deviceAgents>").toString());
    }

    private Reply createDeviceAgent(User user, String userUrl, Map<String, String> form)
    {
        for (Map<String, String> agent : user.agents)
        {
            if (String.valueOf(agent.get("deviceId")).equals(form.get("deviceId")) && String.valueOf(agent.get("appId")).equals(form.get("appId")))
                return new Reply(409, "<error>conflict</error>");
        }
        if (user.agents.size() >= maxDeviceAgents)
            return new Reply(412, "<error>too many device agents</error>");
        Map<String, String> agent = new HashMap<String, String>(form);
        agent.put("id", String.valueOf(nextAgentId++));
        agent.put("version", "1");
        user.agents.add(agent);
        Reply reply = new Reply(201, "");
        reply.headers.put("Location", userUrl + "/deviceagents/" + agent.get("id"));
        return reply;
    }

    private Reply updateDeviceAgent(User user, String id, Map<String, String> form)
    {
        for (Map<String, String> agent : user.agents)
        {
            if (agent.get("id").equals(id))
            {
                agent.putAll(form);
                agent.put("version", String.valueOf(Integer.parseInt(agent.get("version")) + 1));
                return new Reply(204, "");
            }
        }
        return new Reply(404, "<error>not found</error>");
    }

    private Reply profiles(User user, String userUrl, String filter)
    {
        StringBuilder xml = new StringBuilder("<remoteHandsetProfiles>");
        for (Map<String, String> agent : user.agents)
        {
            if (filter == null || filter.equals("deviceAgentId EQ " + agent.get("id")))
                xml.append("<remoteHandsetProfile uri=\"").append(userUrl).append("/rhm/profiles/").append(agent.get("id")).append("\"/>");
        }
        return xml(xml.append("</remoteHandsetProfiles>").toString());
    }

    /**
     * The contacts changed since the filter's date, newest first: their total in Content-Range,
     * the asked range and fields in the body; 304 when the etag of that answer is If-None-Match.
     */
    private Reply contacts(User user, Map<String, String> query, String ifNoneMatch)
    {
        String filter = query.get("filter") != null ? query.get("filter") : "";
        Matcher since = GTE.matcher(filter);
        boolean withIcon = filter.contains("icon IS NOT NULL");
        List<String[]> matching = new ArrayList<String[]>();
        for (String[] contact : user.contacts)
        {
            if ((!since.find(0) || contact[0].compareTo(since.group(1)) >= 0) && (!withIcon || contact[1] != null))
                matching.add(contact);
        }
        Collections.sort(matching, new Comparator<String[]>()
        {
            @Override
            public int compare(String[] a, String[] b)
            {
                return b[0].compareTo(a[0]);
            }
        });
        String[] range = (query.get("range") != null ? query.get("range") : "0-0").split("-");
        String fields = query.get("fields") != null ? query.get("fields") : "";
        StringBuilder xml = new StringBuilder();
        for (int i = Integer.parseInt(range[0]); i <= Integer.parseInt(range[1]) && i < matching.size(); i++)
        {
            xml.append("<contact>");
            if (fields.contains("modificationDate"))
                xml.append("<modificationDate>").append(matching.get(i)[0]).append("</modificationDate>");
            if (fields.contains("icon") && matching.get(i)[1] != null)
                xml.append("<icon direct-uri=\"").append(escape(matching.get(i)[1])).append("\" etag=\"i").append(i).append("\"/>");
            xml.append("</contact>");
        }
        String etag = sha1(matching.size() + "|" + xml);
        Reply reply = new Reply(etag.equals(ifNoneMatch) ? 304 : 200, etag.equals(ifNoneMatch) ? "" : xml.toString());
        reply.headers.put("Etag", etag);
        reply.headers.put("Content-Range", "items " + range[0] + "-" + range[1] + "/" + matching.size());
        return reply;
    }

    /**
     * Runs each query of the JSON batch as a request of the same user and lists their answers.
     */
    private Reply batch(String json, User user)
    {
        StringBuilder xml = new StringBuilder("<batch-result><queries>");
        try
        {
            JSONArray queries = new JSONArray(json);
            for (int i = 0; i < queries.length(); i++)
            {
                JSONObject query = queries.getJSONObject(i);
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("authorization", "NWB token=\"" + user.token + "\"");
                if (user.token == null)
                    headers.put("authorization", "Basic " + Base64.getEncoder().encodeToString((user.login + ":" + user.password).getBytes(StandardCharsets.UTF_8)));
                JSONArray queryHeaders = query.optJSONArray("headers");
                for (int h = 0; queryHeaders != null && h < queryHeaders.length(); h++)
                    headers.put(queryHeaders.getJSONObject(h).getString("name").toLowerCase(), queryHeaders.getJSONObject(h).getString("value"));
                Reply reply = handle(query.getString("method"), URI.create(query.getString("uri")), headers, query.optString("body"));
                xml.append("<query name=\"").append(escape(query.getString("name"))).append("\"><status>").append(reply.status).append("</status><response-headers>");
                for (Map.Entry<String, String> header : reply.headers.entrySet())
                    xml.append("<response-header><name>").append(header.getKey()).append("</name><value>").append(escape(header.getValue())).append("</value></response-header>");
                xml.append("</response-headers><body>").append(reply.body).append("</body></query>");
            }
        }
        catch (JSONException e)
        {
            return new Reply(400, "<error>bad batch</error>");
        }
        return xml(xml.append("</queries></batch-result>").toString());
    }

    private static Reply xml(String body)
    {
        Reply reply = new Reply(200, body);
        reply.headers.put("Content-Type", "application/xml");
        return reply;
    }

    private static void element(StringBuilder xml, String name, String value)
    {
        if (value != null)
            xml.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>');
    }

    private static String escape(String value)
    {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Map<String, String> parseForm(String form)
    {
        Map<String, String> values = new HashMap<String, String>();
        if (form == null || form.isEmpty())
            return values;
        try
        {
            for (String pair : form.split("&"))
            {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
        return values;
    }

    private static String sha1(String value)
    {
        try
        {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(value.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
