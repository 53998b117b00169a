// Stand-in for the groupware server (used by the tests and by the README's run): sign-in, MFA,
// tokens, team accounts, user details, password reset and the client-version check
// (app/account/*Task.java, AccountManager.java, app/cache/loader/CacheManager.java).
package stubs.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class AuthHandler implements StandInServer.Handler {

    @Override
    public boolean handle(Call c) {
        Store s = c.store;
        if (c.is("auth/GetToken")) {
            // LoginTask.loginWithCredentials: {"credentials":{"user","pass"},"device":{"id","info","validDays"}}
            Map<String, Object> body = c.obj();
            Map<String, Object> cred = Json.map(body, "credentials");
            Store.Account a = s.byEmail(Json.str(cred, "user", null));
            if (a == null || a.password == null || !a.password.equals(Json.str(cred, "pass", "")))
                // 403, not 401: the JVM's HttpURLConnection throws on a 401 to a streamed POST body
                // instead of handing over the error envelope.
                throw Call.forbidden("E_LOGIN_DENIED", "Wrong user name or password");
            long days = Json.lng(Json.map(body, "device"), "validDays", 180);
            if (a.mfa != 0) {
                s.newMfaCode(a);
                c.ok("token", s.issueToken(a, days, true), "mfa", (long) a.mfa);
            } else {
                c.ok("token", s.issueToken(a, days, false), "mfa", 0L);
            }
            return true;
        }
        if (c.is("auth/mfa/ValidateCode")) {
            // LoginTask.loginWithOneTimeCode: {"code","token"} where token is the MFA token from GetToken.
            Map<String, Object> body = c.obj();
            String mfaToken = Json.str(body, "token", null);
            Store.Session pending = s.session(mfaToken);
            if (pending == null || !pending.mfaPending)
                throw new Call.ApiError(401, "E_INVALID_TOKEN", "E_UNAUTHORIZED", "The MFA token is unknown or expired");
            Store.Account a = s.accounts.get(pending.accountId);
            // MultiFactorFragment knows E_EMPTY_CODE and E_INVALID_CODE.
            String code = Json.str(body, "code", "").trim();
            if (code.isEmpty()) throw Call.bad("E_EMPTY_CODE", "The one-time code is missing");
            if (!code.equals(s.mfaCodes.get(a.email)))
                throw Call.forbidden("E_INVALID_CODE", "The one-time code is wrong");
            s.mfaCodes.remove(a.email);
            s.tokens.remove(mfaToken);
            c.ok("token", s.issueToken(a, 180, false));
            return true;
        }
        if (c.is("auth/RefreshToken")) {
            Store.Account a = c.account();
            c.ok("token", s.issueToken(a, c.qLong("validDays", 180), false));
            return true;
        }
        if (c.is("auth/DeleteToken")) {
            c.account();
            s.tokens.remove(c.token());
            c.ok();
            return true;
        }
        if (c.is("customer/GetAccountList")) {
            // LoginTask.fetchTeamToken and AccountSyncTask read accountList[{id,emailAddress,name,lastVisited}].
            Store.Account me = c.account();
            List<Object> list = new ArrayList<>();
            for (long id : me.teamIds.isEmpty() ? List.of(me.id) : me.teamIds) {
                Store.Account a = s.accounts.get(id);
                list.add(Json.obj("id", a.id, "emailAddress", a.email, "name", a.displayName(),
                        "lastVisited", Store.iso(System.currentTimeMillis())));
            }
            c.ok("accountList", list);
            return true;
        }
        if (c.is("auth/GetExternalToken")) {
            // LoginTask.requestAccountToken / AccountManager: {"account":{"id","emailAddress"},"device":{...}}
            Store.Account me = c.account();
            Map<String, Object> body = c.obj();
            Map<String, Object> acc = Json.map(body, "account");
            long id = Json.lng(acc, "id", 0);
            Store.Account target = s.accounts.get(id);
            if (target == null || !(me.teamIds.contains(id) || me.id == id)
                    || !target.email.equalsIgnoreCase(Json.str(acc, "emailAddress", target.email)))
                throw Call.forbidden("E_ACCESS_LOCKED", "This account may not open account " + id);
            c.ok("token", s.issueToken(target, Json.lng(Json.map(body, "device"), "validDays", 180), false));
            return true;
        }
        if (c.is("customer/GetCustomerDetails")) {
            c.ok(details(c, c.account()));
            return true;
        }
        if (c.is("settings/GetSettings")) {
            Store.Account a = c.account();
            c.ok("settings", Json.obj("propertyList", Json.copy(a.settings)));
            return true;
        }
        if (c.is("customer/RecoverPassword")) {
            // LookupTask.fetchSecurityQuestion: {"emailAddress"} -> "question"
            Store.Account a = s.byEmail(Json.str(c.obj(), "emailAddress", null));
            if (a == null) throw Call.notFound("E_NOT_FOUND", "No such account");
            if (a.question == null) throw Call.notFound("E_NO_SECURITYQUESTION", "The account has no security question");
            c.ok("question", a.question);
            return true;
        }
        if (c.is("customer/ConfirmPassword")) {
            // VerifyAnswerTask.postAnswer: {"emailAddress","answer"}; no "error" means accepted.
            Map<String, Object> body = c.obj();
            Store.Account a = s.byEmail(Json.str(body, "emailAddress", null));
            if (a == null || a.answer == null) throw Call.notFound("E_NOT_FOUND", "No such account");
            if (!a.answer.equalsIgnoreCase(Json.str(body, "answer", "").trim()))
                throw Call.forbidden("E_INVALID_ANSWER", "The answer does not match");
            c.ok("emailAddress", a.email);
            return true;
        }
        if (c.is("auth/GetMigrationStatus")) {
            // LookupTask.fetchMigrationStatus: migrationStatus > 0 and the host to use, which
            // SessionManager.getBaseUrl puts in as the URL's authority: the host and port the
            // request came to.
            Store.Account a = s.byEmail(c.q("mailAddress"));
            if (a == null) throw Call.notFound("E_NOT_FOUND", "No such account");
            String host = c.header("Host");
            c.ok("migrationStatus", 1L, "host", host != null && !host.isBlank() ? host : java.net.URI.create(c.server.getBaseUrl()).getRawAuthority());
            return true;
        }
        if (c.is("version/CheckClientVersion")) {
            // CacheManager.onResponse reads clientInfo{storeUrl, info}: DEPRECATED / OBSOLETE / CURRENT.
            String v = Json.str(c.obj(), "appVersion", c.header("X-XWORKS-APPVER"));
            String info = compare(v, s.minimumVersion) < 0 ? "OBSOLETE" : compare(v, s.currentVersion) < 0 ? "DEPRECATED" : "CURRENT";
            c.ok("clientInfo", Json.obj("info", info, "version", s.currentVersion, "storeUrl", c.server.getBaseUrl() + "web/update.html"));
            return true;
        }
        return false;
    }

    /** The user details LoginTask.loadUserDetails and UserSyncTask.applyCustomer store. */
    static Map<String, Object> details(Call c, Store.Account a) {
        String base = c.server.getBaseUrl();
        List<Object> modules = new ArrayList<>();
        Object[][] list = {
                {0L, "Home", null, true}, {1L, "Mail", null, true}, {2L, "Contacts", null, true}, {3L, "Notes", null, true},
                {4L, "Calendar", null, true}, {15L, "Tasks", null, true}, {6L, "Files", null, true},
                {7L, "Web", base + "widget/web/3f2b8c1e-7d4a-4b6e-9c1f-2a5d8e7b6c40/index.html", true},
                {13L, "Weather", null, true}, {14L, "News", null, true}, {18L, "Tech news", null, true}, {20L, "Blog", null, true},
                {102L, "Info", null, true}};
        int sort = 0;
        for (Object[] m : list) {
            long id = (Long) m[0];
            modules.add(Json.obj("id", id, "uid", String.valueOf(id), "name", m[1], "appUrl", m[2], "storeUrl", null,
                    "isInternal", m[3], "sortIndex", (long) sort++, "checksum", "m" + id + "-1",
                    "config", Json.obj("color", String.format("#%06X", Images.colourOf((String) m[1]))),
                    "permissions", Json.obj("read", true, "create", true, "update", true, "delete", true, "move", true, "share", true)));
        }
        long mailUsed = 0;
        int unread = 0;
        for (Map<String, Object> m : a.messages) {
            mailUsed += Json.lng(m, "size", 0);
            if ((Json.toLong(m.get("status"), 0) & Store.READ) == 0) unread++;
        }
        long cloudUsed = 0;
        for (Map<String, Object> f : a.cloudFiles) cloudUsed += Json.lng(f, "size", 0);
        return Json.obj(
                "customer", Json.obj("id", a.id, "salutation", a.salutation, "contactId", a.contactId, "firstname", a.firstName,
                        "lastname", a.lastName, "credits", Json.obj("value", "100", "unit", "SMS")),
                "email", Json.obj("address", a.email),
                "product", Json.obj("id", a.productId, "name", a.product),
                "aliasList", Json.copy(a.aliases),
                "moduleList", modules,
                "authTargets", new ArrayList<>(),
                "sharedModules", new ArrayList<>(),
                "cloudStorage", Json.obj("diskSpace", a.cloudQuotaMb, "usedDisKSpace", cloudUsed, "objectCount", (long) a.cloudFiles.size()),
                "mailStorage", Json.obj("diskSpace", a.mailQuotaMb, "usedDisKSpace", mailUsed, "unreadMessageCount", (long) unread,
                        "messageCount", (long) a.messages.size()));
    }

    /** Compares dotted versions numerically: 6.2.2.9 > 6.2.2.10 is false. */
    static int compare(String a, String b) {
        String[] x = (a == null ? "0" : a).split("\\."), y = (b == null ? "0" : b).split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? Json.toLong(x[i].replaceAll("\\D", ""), 0) : 0;
            long q = i < y.length ? Json.toLong(y[i].replaceAll("\\D", ""), 0) : 0;
            if (p != q) return Long.compare(p, q);
        }
        return 0;
    }
}
