// Local stand-in for the app's server: the shops' state (in memory, seeded from seed/data.txt) and
// every act the app posts to /app_com.php.
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.Function;
import java.util.function.Predicate;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class Acts {
    static final int PAGE = 20;
    static final String PUSH_HOST = "push.shop.example", PAY_URL = "http://pay.shop.example/pay/";
    static final Map<String, String> MIN_PAY = Map.of("1", "1.00", "2", "1.00", "3", "0.10");
    static final Map<String, String> PAY_NAME = Map.of("1", "支付宝", "2", "微信", "3", "美车宝", "9", "现金");
    static final Set<String> OPEN = Set.of("com_login", "com_reg", "com_regcate", "com_regcity", "com_reg2",
            "com_reg3", "com_upload", "user_channel");
    static final DateTimeFormatter SEED_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"),
            FULL = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"), DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd"),
            HOUR = DateTimeFormatter.ofPattern("HH:mm"), SN = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    static final List<Object> CATES = List.of(node("1", "洗车美容", 1), node("2", "汽车维修", 2),
            node("3", "汽车用品", 3), node("4", "轮胎服务", 4));
    static final List<Object> REGIONS = List.of(
            node("110000", "北京市", 1,
                    node("110105", "朝阳区", 1, node("110105001", "望京", 1), node("110105002", "三里屯", 2)),
                    node("110108", "海淀区", 2, node("110108001", "中关村", 1), node("110108002", "五道口", 2))),
            node("310000", "上海市", 2,
                    node("310115", "浦东新区", 1, node("310115001", "陆家嘴", 1), node("310115002", "张江", 2)),
                    node("310104", "徐汇区", 2, node("310104001", "徐家汇", 1))));

    static final class Refuse extends RuntimeException {
        final String code;

        Refuse(String code, String desc) {
            super(desc);
            this.code = code;
        }
    }

    static final class Req {
        final Map<String, String> form, sign;
        final byte[] file;
        final String fileName;
        Shop shop;
        String session = "";

        Req(Map<String, String> form, Map<String, String> sign, byte[] file, String fileName) {
            this.form = form;
            this.sign = sign;
            this.file = file;
            this.fileName = fileName;
        }

        String v(String k) {
            String s = sign.containsKey(k) ? sign.get(k) : form.get(k);
            return s == null ? "" : s;
        }

        String dec(String k) {
            try {
                return URLDecoder.decode(v(k), UTF_8);
            } catch (IllegalArgumentException e) {
                return v(k);
            }
        }
    }

    static final class Shop {
        String account, pwd, id, name, paycode;
        int stage, cardSeq;
        final Map<String, String> info = new LinkedHashMap<>();
        final List<Member> members = new ArrayList<>();
        final List<Bill> bills = new ArrayList<>();
        final List<NoteCat> noteCats = new ArrayList<>();
        final List<Note> notes = new ArrayList<>();
        final List<Cat> cats = new ArrayList<>();
        final List<Product> products = new ArrayList<>();
        final List<Change> changes = new ArrayList<>();
        final List<Huodong> huodongs = new ArrayList<>();
        final List<Msg> msgs = new ArrayList<>();
        final List<String> feedback = new ArrayList<>();
    }

    static final class Member {
        String id, kahao, name, mobile, car;
        LocalDateTime added;
        BigDecimal balance = BigDecimal.ZERO;
    }

    /** A payment: kind "order" (sale or pay code), "card" (paid from stored value) or "topup". */
    static final class Bill {
        String id, sn, kind = "order", kahao, paytype = "";
        BigDecimal money;
        LocalDateTime time;
        boolean paid;
        Map<String, Integer> goods;
    }

    static final class NoteCat {
        final String id, btype;
        String name;

        NoteCat(String id, String btype, String name) {
            this.id = id;
            this.btype = btype;
            this.name = name;
        }
    }

    static final class Note {
        String id, btype, key, cat, text;
    }

    static final class Cat {
        String id, title;
        int sort;
    }

    static final class Product {
        String id, title, pic, price, cat, details;
        int sort, sales;
    }

    record Change(long t, char kind, String id) {
    }

    static final class Huodong {
        String id, title, expire, def;
        final List<Coupon> coupons = new ArrayList<>();
    }

    static final class Coupon {
        String id, code, orderid, customer, channel;
        LocalDateTime sold, used;
        boolean told;
    }

    static final class Msg {
        String id, name, type, content, reply;
        LocalDateTime time, replied;
    }

    final Map<String, Shop> shops = new LinkedHashMap<>();
    final Map<String, Shop> sessions = new HashMap<>();
    final Map<String, String> smsCodes = new HashMap<>();
    final Path work, uploads;
    final SecureRandom rnd = new SecureRandom();
    final long started = System.currentTimeMillis();
    long clock = started;
    int seq = 1000, companySeq = 10000;
    String offerVersion = "", offerUrl = "";

    Acts(Path seed, Path work) throws IOException {
        this.work = work;
        this.uploads = work.resolve("uploads");
        Map<String, Huodong> hds = new HashMap<>();
        for (String line : Files.readAllLines(seed, UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.trim().split("\\s*\\|\\s*", -1);
            if (!f[0].equals("shop")) seen(f[2]);
            switch (f[0]) {
                case "shop" -> {
                    Shop s = new Shop();
                    s.account = f[1];
                    s.pwd = md5(f[2]);
                    s.id = f[3];
                    s.name = f[4];
                    s.paycode = f[5];
                    s.stage = 3;
                    shops.put(s.account, s);
                    companySeq = Math.max(companySeq, Integer.parseInt(s.id));
                }
                case "huodong" -> {
                    Huodong h = new Huodong();
                    h.id = f[2];
                    h.title = f[3];
                    h.expire = f[4];
                    h.def = f[5];
                    byId(f[1]).huodongs.add(h);
                    hds.put(h.id, h);
                }
                case "coupon" -> {
                    Coupon c = new Coupon();
                    c.id = f[2];
                    c.code = f[3];
                    c.orderid = f[4];
                    c.customer = f[5];
                    c.sold = LocalDateTime.parse(f[6], SEED_TIME);
                    c.used = f[7].isEmpty() ? null : LocalDateTime.parse(f[7], SEED_TIME);
                    hds.get(f[1]).coupons.add(c);
                }
                case "msg" -> {
                    Msg m = new Msg();
                    m.id = f[2];
                    m.name = f[3];
                    m.type = f[4];
                    m.content = f[5];
                    m.time = LocalDateTime.parse(f[6], SEED_TIME);
                    m.reply = f[7].isEmpty() ? null : f[7];
                    m.replied = f[8].isEmpty() ? null : LocalDateTime.parse(f[8], SEED_TIME);
                    byId(f[1]).msgs.add(m);
                }
                default -> throw new IOException("seed: unknown line " + line);
            }
        }
    }

    synchronized String handle(Map<String, String> form, byte[] file, String fileName) {
        String act = form.getOrDefault("act", "");
        String out;
        try {
            Req r = new Req(form, sign(form.get("sign")), file, fileName);
            if (!OPEN.contains(act)) r.shop = shopOf(r);
            Object data = switch (act) {
                case "com_login" -> login(r);
                case "com_reg" -> reg(r);
                case "com_regcate" -> CATES;
                case "com_regcity" -> REGIONS;
                case "com_reg2" -> reg2(r);
                case "com_reg3" -> reg3(r);
                case "com_upload" -> upload(r);
                case "com_newdata" -> newdata(r);
                case "com_memlist" -> memlist(r);
                case "com_adduser" -> adduser(r);
                case "com_userchongzhi" -> chongzhi(r);
                case "com_meminfo" -> meminfo(r);
                case "com_beizhuadd" -> beizhuadd(r);
                case "com_beizhudel" -> beizhudel(r);
                case "com_beizhucatelist" -> Json.obj("com_beizhucatelist", noteCats(r.shop, btype(r)));
                case "com_beizhucateadd" -> catadd(r);
                case "com_beizhucatedel" -> catdel(r);
                case "com_billinfo" -> billinfo(r);
                case "com_membill" -> membill(r);
                case "com_userbill" -> userbill(r);
                case "com_bill_user" -> billUser(r);
                case "com_bill_mem" -> billMem(r);
                case "com_nonmembill" -> nonmembill(r);
                case "com_paybill" -> paybill(r);
                case "com_pay" -> pay(r);
                case "com_sellgood" -> sellgood(r);
                case "com_userconsum" -> userconsum(r);
                case "com_catmanage" -> catmanage(r);
                case "com_promanage_new" -> promanage(r);
                case "com_huodong_detail" -> huodong(r);
                case "com_coupon_ver" -> couponVer(r);
                case "user_channel" -> channel(r);
                case "com_msglist" -> msglist(r);
                case "com_msgdel" -> msgdel(r);
                case "com_msgsend" -> msgsend(r);
                case "com_logout" -> logout(r);
                case "com_feedback" -> feedback(r);
                default -> throw new Refuse("1", "没有此接口");
            };
            out = reply("0", "", r.session, data);
        } catch (Refuse e) {
            out = reply(e.code, e.getMessage(), "", new LinkedHashMap<>());
        } catch (IOException e) {
            out = reply("4", "接口错误", "", new LinkedHashMap<>());
        }
        StubServer.log("  " + act + " -> " + out.substring(0, Math.min(out.length(), 200)));
        return out;
    }

    static String reply(String code, String desc, String session, Object data) {
        return Json.write(Json.obj("status", Json.obj("error_code", code, "error_desc", desc, "session", session),
                "data", data));
    }

    static Map<String, String> sign(String sign) {
        Map<String, String> m = new LinkedHashMap<>();
        if (sign == null || sign.isBlank()) return m;
        String plain;
        try {
            String hex = new String(Base64.getMimeDecoder().decode(sign.replace(' ', '+')), ISO_8859_1).trim();
            Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec("rensavel2shopkey".getBytes(UTF_8), "AES"),
                    new IvParameterSpec("rensavel2shop-iv".getBytes(UTF_8)));
            plain = new String(c.doFinal(HexFormat.of().parseHex(hex)), UTF_8).replaceAll(" +$", "");
        } catch (Exception e) {
            throw new Refuse("2", "数据校验失败");
        }
        String last = null;
        for (String part : plain.split("&")) {
            int i = part.indexOf('=');
            if (i >= 0) m.put(last = part.substring(0, i), part.substring(i + 1));
            else if (last != null) m.put(last, m.get(last) + "&" + part);
        }
        m.remove("tmp");
        return m;
    }

    Shop shopOf(Req r) {
        for (String s : new String[] {r.v("session"), r.form.getOrDefault("session", "")}) {
            Shop shop = sessions.get(s);
            if (shop == null) continue;
            if (!r.v("comname").isEmpty() && !r.v("comname").equals(shop.id)) throw new Refuse("5", "权限验证失败");
            r.session = s;
            return shop;
        }
        throw new Refuse("1002", "登陆状态已过期");
    }

    // ---------------------------------------------------------------- login and registration

    Object login(Req r) {
        Shop s = shops.get(r.v("comname"));
        if (s == null) throw new Refuse("6", "无此帐号");
        if (!s.pwd.equalsIgnoreCase(r.v("password"))) throw new Refuse("7", "密码错误");
        s.info.put("baiduuserid", r.v("baiduuserid"));
        s.info.put("baiduchannelid", r.v("baiduchannelid"));
        if (s.stage < 3) return Json.obj("status", String.valueOf(s.stage), "comid", s.id);
        r.session = hex(16);
        sessions.put(r.session, s);
        return Json.obj("companyname", s.name, "paycode", s.paycode, "companyid", s.id);
    }

    Object reg(Req r) throws IOException {
        String mobile = r.v("mobile").trim();
        if (!mobile.matches("\\d{11}")) throw new Refuse("3", "手机号码格式错误");
        if (shops.containsKey(mobile)) throw new Refuse("2", "该手机号已注册，请直接登录");
        if ("1".equals(r.v("step"))) {
            String code = String.format("%06d", rnd.nextInt(1_000_000));
            smsCodes.put(mobile, code);
            Files.writeString(work.resolve("sms.txt"), mobile + " " + code + "\n", UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            return Json.obj("com_reg", "OK", "sms_rnd_char", md5(code));
        }
        if (!"2".equals(r.v("step"))) throw new Refuse("3", "参数格式错误");
        String code = smsCodes.get(mobile);
        if (code == null || !md5(code).equalsIgnoreCase(r.v("smscode"))) throw new Refuse("2", "验证码错误");
        if (!r.v("password").matches("[0-9a-fA-F]{32}")) throw new Refuse("3", "密码格式错误");
        smsCodes.remove(mobile);
        Shop s = new Shop();
        s.account = mobile;
        s.pwd = r.v("password");
        s.id = String.valueOf(++companySeq);
        s.name = "";
        s.paycode = "SL" + s.id;
        s.stage = 1;
        s.info.put("mobile", mobile);
        shops.put(mobile, s);
        return Json.obj("com_reg", "OK", "comname", s.id);
    }

    Shop regShop(Req r, int stage) {
        Shop s = byId(r.v("comname"));
        if (s == null) throw new Refuse("9", "无此商家");
        if (s.stage < stage || s.stage == 3) throw new Refuse("2", "注册步骤错误");
        return s;
    }

    Object reg2(Req r) {
        Shop s = regShop(r, 1);
        String title = r.dec("title").trim(), contact = r.dec("lianxiren").trim(), licence = r.v("zhizhaohao").trim();
        if (title.isEmpty() || contact.isEmpty() || licence.isEmpty()) throw new Refuse("3", "参数格式错误");
        if (node(CATES, r.v("cateid")) == null) throw new Refuse("3", "分类不存在");
        Map<?, ?> city = node(REGIONS, r.v("cityid")), qu = city == null ? null : node(kids(city), r.v("quid"));
        if (qu == null || node(kids(qu), r.v("quanid")) == null) throw new Refuse("3", "地区不存在");
        s.name = title;
        for (String k : List.of("cateid", "cityid", "quid", "quanid", "zhizhaohao")) s.info.put(k, r.v(k).trim());
        s.info.put("lianxiren", contact);
        s.stage = 2;
        return Json.obj("com_reg2", "OK");
    }

    Object reg3(Req r) {
        Shop s = regShop(r, 2);
        String[] id = r.v("shenfenzheng").split("\\|", -1);
        if (r.v("logo").isEmpty() || r.v("zhizhao").isEmpty() || id.length != 2 || id[0].isEmpty() || id[1].isEmpty())
            throw new Refuse("3", "请上传完整的资料");
        for (String k : List.of("logo", "zhizhao", "shenfenzheng", "dianmian")) s.info.put(k, r.v(k));
        s.stage = 3;
        return Json.obj("com_reg3", "OK");
    }

    Object upload(Req r) throws IOException {
        if (r.file == null || r.file.length == 0) throw new Refuse("3", "没有上传文件");
        String ext = r.fileName != null && r.fileName.matches(".*\\.[A-Za-z0-9]{1,5}")
                ? r.fileName.substring(r.fileName.lastIndexOf('.')).toLowerCase() : ".jpg";
        String name = next() + "_" + hex(4) + ext;
        Files.createDirectories(uploads);
        Files.write(uploads.resolve(name), r.file);
        return Json.obj("com_upload", Json.obj("fileurl", "/uploads/" + name));
    }

    // ---------------------------------------------------------------- home sync

    Object newdata(Req r) {
        Shop s = r.shop;
        long ct = since(r.v("cattime")), pt = since(r.v("protime"));
        List<Object> procat = new ArrayList<>(), prolist = new ArrayList<>(), sales = new ArrayList<>();
        for (String id : ct < 0 ? ids(s.cats, c -> c.id) : changed(s, 'c', ct)) {
            Cat c = find(s.cats, x -> x.id.equals(id));
            procat.add(c == null ? Json.obj("act", "2", "id", id)
                    : Json.obj("act", "3", "id", c.id, "title", c.title, "sort", "" + c.sort));
        }
        Set<String> listed = new HashSet<>();
        for (String id : pt < 0 ? ids(s.products, p -> p.id) : changed(s, 'p', pt)) {
            Product p = find(s.products, x -> x.id.equals(id));
            listed.add(id);
            prolist.add(p == null ? Json.obj("act", "2", "id", id) : productJson(p, "3"));
        }
        if (pt >= 0) for (String id : changed(s, 's', pt)) {
            Product p = find(s.products, x -> x.id.equals(id));
            if (p != null && !listed.contains(id)) sales.add(Json.obj("id", p.id, "sale", "" + p.sales));
        }
        Msg newestMsg = s.msgs.stream().max(Comparator.comparing((Msg m) -> m.time)).orElse(null);
        Bill memBill = first(bills(s, b -> b.kahao != null)), payBill = first(bills(s, b -> nonMember(b)));
        Map<String, Object> newlist = Json.obj("beizhu_mem_cate_max", "3", "beizhu_mem_con_max", "3",
                "beizhu_bill_cate_max", "3", "beizhu_bill_con_max", "3", "beizhu_mem_list_max", "2",
                "beizhu_bill_list_max", "2", "server_ip", PUSH_HOST, "server_port", "" + StubServer.PUSH_PORT,
                "compay_min_alipay", MIN_PAY.get("1"), "compay_min_weixin", MIN_PAY.get("2"),
                "compay_min_rensavel", MIN_PAY.get("3"),
                "beizhucateid_mem_list", noteCats(s, "1"), "beizhucateid_bill_list", noteCats(s, "2"),
                "mem_id", s.members.isEmpty() ? "0" : s.members.get(s.members.size() - 1).id,
                "msg_id", newestMsg == null ? "0" : newestMsg.id, "membill_id", memBill == null ? "0" : memBill.id,
                "paybill_id", payBill == null ? "" : payBill.id);
        Map<String, Object> version = offerVersion.isEmpty()
                ? (r.v("version").isEmpty() ? Json.obj("Url", "") : Json.obj("Version", r.v("version"), "Url", ""))
                : Json.obj("Version", offerVersion, "Url", offerUrl);
        return Json.obj("com_newdata", Json.obj("Version", version, "newlist", newlist,
                "procat_time", "" + clock, "prolist_time", "" + clock, "procat", procat, "procat_act", List.of(),
                "prolist", prolist,
                "prolist_act", sales.isEmpty() ? List.of() : List.of(Json.obj("act", "4", "actid", sales))));
    }

    long since(String t) {
        try {
            long v = Long.parseLong(t.trim());
            return v < started || v > clock ? -1 : v;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    Set<String> changed(Shop s, char kind, long since) {
        Set<String> ids = new LinkedHashSet<>();
        for (Change c : s.changes) if (c.kind() == kind && c.t() > since) ids.add(c.id);
        return ids;
    }

    void change(Shop s, char kind, String id) {
        clock = Math.max(clock + 1, System.currentTimeMillis());
        s.changes.add(new Change(clock, kind, id));
    }

    static Map<String, Object> productJson(Product p, String act) {
        return Json.obj("act", act, "id", p.id, "title", p.title, "sort", "" + p.sort, "picurl", p.pic, "price",
                p.price, "allsales", "" + p.sales, "cat", p.cat, "details", p.details);
    }

    // ---------------------------------------------------------------- members

    Object memlist(Req r) {
        String key = r.dec("key").trim();
        List<Member> ms = new ArrayList<>(r.shop.members);
        Collections.reverse(ms);
        ms.removeIf(m -> !key.isEmpty() && !(m.name.contains(key) || m.mobile.contains(key) || m.kahao.contains(key)
                || m.car.contains(key)));
        return Json.obj("com_memlist", page(ms, r, m -> {
            Map<String, Object> o = Json.obj("id", m.id, "kahao", m.kahao, "realname", m.name, "nickname", m.name,
                    "sex", "1", "avatar", "", "addtime", m.added.format(FULL), "money", money(spent(r.shop, m)),
                    "mobile", m.mobile, "kabaoMoney", money(m.balance), "carNumber", m.car, "usertype", "1",
                    "dengji", "1");
            o.put("beizhu", notes(r.shop, "1", m.kahao));
            return o;
        }));
    }

    Object adduser(Req r) {
        Shop s = r.shop;
        String name = r.dec("realname").trim(), mobile = r.v("mobile").trim(), car = r.dec("carNumber").trim();
        BigDecimal money = amount(r.v("money"));
        if (name.isEmpty() || mobile.isEmpty()) throw new Refuse("3", "姓名和手机号不能为空");
        if (money == null || money.signum() < 0) throw new Refuse("10", "请输入正确的储值金额");
        if (member(s, mobile) != null) throw new Refuse("3", "该手机号已是会员");
        Member m = new Member();
        m.id = next();
        m.kahao = s.id + String.format("%04d", ++s.cardSeq);
        m.name = name;
        m.mobile = mobile;
        m.car = car;
        m.added = LocalDateTime.now();
        s.members.add(m);
        StubServer.push(s.id, "member", m.id);
        if (money.signum() > 0) {
            m.balance = money;
            paid(s, newBill(s, "topup", money, null), m);
        }
        return Json.obj("com_adduser", "OK", "kahao", m.kahao);
    }

    Object chongzhi(Req r) {
        Member m = member(r.shop, r.v("mobile").trim());
        if (m == null) throw new Refuse("602", "无此会员");
        BigDecimal money = amount(r.v("money"));
        if (money == null || money.signum() <= 0) throw new Refuse("10", "请输入储值金额");
        m.balance = m.balance.add(money);
        paid(r.shop, newBill(r.shop, "topup", money, null), m);
        return Json.obj("com_userchongzhi", "OK", "balance", money(m.balance));
    }

    Object meminfo(Req r) {
        Shop s = r.shop;
        Member m = card(s, r.v("kahao"));
        Map<String, Object> info = Json.obj("kahao", m.kahao, "realname", m.name, "nickname", m.name, "avatar", "",
                "sex", "1", "addtime", m.added.format(FULL), "AllXiaoFei",
                money(spent(s, m)) + "_" + m.mobile + "_" + money(m.balance) + "_" + (m.car.isEmpty() ? " " : m.car));
        List<Object> rec = page(bills(s, b -> m.kahao.equals(b.kahao)), r, b -> Json.obj("id", b.id, "ordercode",
                b.sn, "tradetype", b.kind.equals("topup") ? "储值" : "消费", "money", money(b.money), "Tdate",
                b.time.format(DAY), "Ttime", b.time.format(HOUR)));
        return Json.obj("com_meminfo", Json.obj("MYinfo", info, "beizhuinfo", notes(s, "1", m.kahao), "MyRecord", rec));
    }

    // ---------------------------------------------------------------- notes and note categories

    Object beizhuadd(Req r) {
        Shop s = r.shop;
        String bt = btype(r), key = r.v("kahao"), name = r.dec("catename").trim(), text = r.dec("beizhu");
        if (bt.equals("1")) card(s, key);
        else order(s, key);
        if (name.isEmpty()) throw new Refuse("3", "备注标题不能为空");
        NoteCat c = find(s.noteCats, x -> x.btype.equals(bt) && x.name.equals(name));
        if (c == null) s.noteCats.add(c = new NoteCat(next(), bt, name));
        Note n;
        if (r.v("beizhuid").isEmpty()) {
            n = new Note();
            n.id = next();
            n.btype = bt;
            n.key = key;
            s.notes.add(n);
        } else {
            n = note(s, r.v("beizhuid"));
        }
        n.cat = c.id;
        n.text = text;
        return Json.obj("com_beizhuadd", Json.obj("cateid", c.id, "beizhuid", n.id));
    }

    Object beizhudel(Req r) {
        r.shop.notes.remove(note(r.shop, r.v("beizhuid")));
        return Json.obj("com_beizhudel", "OK");
    }

    Object catadd(Req r) {
        Shop s = r.shop;
        String bt = btype(r), name = r.dec("catename").trim(), id = r.v("cateid");
        if (name.isEmpty()) throw new Refuse("3", "分类名称不能为空");
        if (find(s.noteCats, x -> x.btype.equals(bt) && x.name.equals(name) && !x.id.equals(id)) != null)
            throw new Refuse("3", "分类名称已存在");
        NoteCat c;
        if (id.isEmpty()) s.noteCats.add(c = new NoteCat(next(), bt, name));
        else (c = noteCat(s, bt, id)).name = name;
        return Json.obj("com_beizhucateadd", c.id);
    }

    Object catdel(Req r) {
        NoteCat c = noteCat(r.shop, btype(r), r.v("cateid"));
        r.shop.noteCats.remove(c);
        r.shop.notes.removeIf(n -> n.cat.equals(c.id));
        return Json.obj("com_beizhucatedel", "OK");
    }

    static String btype(Req r) {
        String bt = r.v("btype");
        if (!bt.equals("1") && !bt.equals("2")) throw new Refuse("3", "备注类型错误");
        return bt;
    }

    static List<Object> noteCats(Shop s, String bt) {
        List<Object> out = new ArrayList<>();
        for (NoteCat c : s.noteCats) if (c.btype.equals(bt)) out.add(Json.obj("id", c.id, "cname", c.name));
        return out;
    }

    static List<Object> notes(Shop s, String bt, String key) {
        List<Object> out = new ArrayList<>();
        for (Note n : s.notes) {
            if (!n.btype.equals(bt) || !n.key.equals(key)) continue;
            NoteCat c = find(s.noteCats, x -> x.id.equals(n.cat));
            out.add(Json.obj("id", n.id, "cid", n.cat, "cname", c == null ? "" : c.name, "beizhu", n.text));
        }
        return out;
    }

    static Note note(Shop s, String id) {
        Note n = find(s.notes, x -> x.id.equals(id));
        if (n == null) throw new Refuse("3", "备注不存在");
        return n;
    }

    static NoteCat noteCat(Shop s, String bt, String id) {
        NoteCat c = find(s.noteCats, x -> x.btype.equals(bt) && x.id.equals(id));
        if (c == null) throw new Refuse("3", "分类不存在");
        return c;
    }

    // ---------------------------------------------------------------- bills

    Object billinfo(Req r) {
        Shop s = r.shop;
        Bill b = order(s, r.v("order"));
        Member m = b.kahao == null ? null : member(s, b.kahao);
        Map<String, Object> info = Json.obj("kahao", b.kahao == null ? "" : b.kahao, "realname",
                m == null ? "非会员" : m.name, "money", money(b.money), "avatar", "", "tradetype", kindName(b),
                "ordercode", b.sn, "Tdate", b.time.format(DAY), "Ttime", b.time.format(HOUR));
        return Json.obj("com_billinfo", Json.obj("MYinfo", info, "beizhuinfo", notes(s, "2", b.sn)));
    }

    Object membill(Req r) {
        Shop s = r.shop;
        List<Bill> bs = bills(s, b -> b.kahao != null && !b.kind.equals("topup"));
        return Json.obj("com_membill", Json.obj("MYinfo", Json.obj("All_xiaofei", money(sum(bs)), "memtotal",
                "" + s.members.size()), "MyRecord", page(bs, r, b -> allBill(s, b, "消费"))));
    }

    Object userbill(Req r) {
        Shop s = r.shop;
        List<Bill> bs = bills(s, b -> !b.kind.equals("order"));
        return Json.obj("com_userbill", Json.obj("MYinfo", cardTotals(bs), "MyRecord",
                page(bs, r, b -> allBill(s, b, b.kind.equals("topup") ? "1" : "2"))));
    }

    Map<String, Object> allBill(Shop s, Bill b, String tradetype) {
        Member m = member(s, b.kahao);
        return Json.obj("id", b.id, "realname", m == null ? "" : m.name, "username", b.kahao, "ordercode", b.sn,
                "avatar", "", "tradetype", tradetype, "money", money(b.money), "Tdate", b.time.format(DAY), "Ttime",
                b.time.format(HOUR), "beizhu", notes(s, "2", b.sn));
    }

    Object billUser(Req r) {
        Member m = card(r.shop, r.v("kahao"));
        List<Bill> bs = bills(r.shop, b -> m.kahao.equals(b.kahao) && !b.kind.equals("order"));
        return Json.obj("com_bill_user", Json.obj("MYinfo", cardTotals(bs), "MyRecord",
                page(bs, r, b -> row(b, b.kind.equals("topup") ? "1" : "2"))));
    }

    Object billMem(Req r) {
        Member m = card(r.shop, r.v("kahao"));
        return Json.obj("com_bill_mem", page(bills(r.shop, b -> m.kahao.equals(b.kahao) && b.kind.equals("order")), r,
                b -> row(b, "消费")));
    }

    static Map<String, Object> cardTotals(List<Bill> bs) {
        return Json.obj("allchongzhi", money(sum(bs.stream().filter(b -> b.kind.equals("topup")).toList())),
                "allxiaofei", money(sum(bs.stream().filter(b -> b.kind.equals("card")).toList())));
    }

    static Map<String, Object> row(Bill b, String tradetype) {
        return Json.obj("id", b.id, "ordercode", b.sn, "tradetype", tradetype, "money", money(b.money), "Tdate",
                b.time.format(DAY), "Ttime", b.time.format(HOUR));
    }

    Object nonmembill(Req r) {
        return Json.obj("com_nonmembill", page(bills(r.shop, Acts::nonMember), r, b -> Json.obj("id", b.id,
                "ordercode", b.sn, "paytype", b.paytype, "money", money(b.money), "Tdate", b.time.format(DAY),
                "Ttime", b.time.format(HOUR))));
    }

    Object paybill(Req r) {
        List<Bill> bs = bills(r.shop, b -> b.kind.equals("order") && !b.paytype.equals("9"));
        String total = money(sum(bs));
        return Json.obj("com_paybill", Json.obj("MYinfo", Json.obj("alltixian", total, "couldmoney", total),
                "MyRecord", page(bs, r, b -> Json.obj("id", b.id, "titledesc", PAY_NAME.get(b.paytype) + "收款 "
                        + b.sn, "money", money(b.money), "Tdate", b.time.format(DAY), "Ttime", b.time.format(HOUR),
                        "Timestamp", "" + b.time.atZone(ZoneId.systemDefault()).toEpochSecond()))));
    }

    static boolean nonMember(Bill b) {
        return b.kind.equals("order") && b.kahao == null;
    }

    static String kindName(Bill b) {
        return b.kind.equals("topup") ? "储值" : b.kind.equals("card") ? "储值卡消费" : PAY_NAME.get(b.paytype) + "消费";
    }

    /** The shop's paid bills matching p, newest first. */
    static List<Bill> bills(Shop s, Predicate<Bill> p) {
        List<Bill> out = new ArrayList<>();
        for (Bill b : s.bills) if (b.paid && p.test(b)) out.add(b);
        out.sort(Comparator.comparing((Bill b) -> b.time).thenComparing(b -> Integer.parseInt(b.id)).reversed());
        return out;
    }

    static Bill order(Shop s, String sn) {
        Bill b = find(s.bills, x -> x.paid && x.sn.equals(sn));
        if (b == null) throw new Refuse("13", "没有此订单");
        return b;
    }

    // ---------------------------------------------------------------- payments and checkout

    Object pay(Req r) {
        Shop s = r.shop;
        String pt = r.v("paytype"), good = r.v("goodsorder");
        if (!MIN_PAY.containsKey(pt)) throw new Refuse("12", "消费类型错误");
        Bill b;
        if (!good.isEmpty()) {
            b = find(s.bills, x -> x.sn.equals(good));
            if (b == null) throw new Refuse("13", "没有此订单");
            if (b.paid) throw new Refuse("13", "该订单已支付");
        } else {
            BigDecimal money = amount(r.v("money"));
            if (money == null || money.signum() <= 0) throw new Refuse("10", "请输入付款金额");
            if (money.compareTo(new BigDecimal(MIN_PAY.get(pt))) < 0)
                throw new Refuse("10", PAY_NAME.get(pt) + "最低收款金额为" + MIN_PAY.get(pt) + "元");
            b = newBill(s, "order", money, null);
        }
        b.paytype = pt;
        String code = r.v("authcode").trim();
        if (code.isEmpty()) return Json.obj("com_pay", PAY_URL + b.sn, "orderSN", b.sn);
        paid(s, b, find(s.members, m -> m.kahao.equals(code) || m.mobile.equals(code)));
        return Json.obj("com_pay", "OK", "orderSN", b.sn, "money", money(b.money), "paytype", pt);
    }

    /** The payment provider's side: a GET of a pay URL pays that order. Null when there is no such order. */
    synchronized String payByUrl(String sn) {
        for (Shop s : shops.values()) {
            Bill b = find(s.bills, x -> x.sn.equals(sn) && x.kind.equals("order"));
            if (b == null) continue;
            if (b.paid) return "订单 " + sn + " 已支付过（" + money(b.money) + " 元，" + s.name + "）";
            paid(s, b, null);
            return "支付成功：" + money(b.money) + " 元已付给 " + s.name + "（订单 " + sn + "）";
        }
        return null;
    }

    Object sellgood(Req r) {
        Shop s = r.shop;
        String pt = r.v("paytype");
        if (!MIN_PAY.containsKey(pt)) throw new Refuse("12", "消费类型错误");
        Map<String, Integer> goods = goods(s, r.v("goodslist"));
        Bill b = newBill(s, "order", total(s, goods), goods);
        b.sn = "goods" + b.sn;
        if (pt.equals("1")) {
            b.paytype = "9";
            paid(s, b, null);
        }
        return Json.obj("com_sellgood", Json.obj("ordersn", b.sn, "money", money(b.money)));
    }

    Object userconsum(Req r) {
        Shop s = r.shop;
        Member m = member(s, r.v("mobile").trim());
        if (m == null) throw new Refuse("602", "无此会员");
        Map<String, Integer> goods = r.v("goodslist").isEmpty() ? null : goods(s, r.v("goodslist"));
        BigDecimal total = goods == null ? amount(r.v("money")) : total(s, goods);
        if (total == null || total.signum() <= 0) throw new Refuse("10", "请输入付款金额");
        if (m.balance.compareTo(total) < 0)
            throw new Refuse("12", "储值余额不足，当前余额" + money(m.balance) + "元");
        m.balance = m.balance.subtract(total);
        paid(s, newBill(s, "card", total, goods), m);
        return Json.obj("com_userconsum", "OK", "balance", money(m.balance));
    }

    Bill newBill(Shop s, String kind, BigDecimal money, Map<String, Integer> goods) {
        Bill b = new Bill();
        b.id = next();
        b.kind = kind;
        b.sn = LocalDateTime.now().format(SN) + b.id;
        b.money = money;
        b.goods = goods;
        b.time = LocalDateTime.now();
        s.bills.add(b);
        return b;
    }

    void paid(Shop s, Bill b, Member m) {
        b.paid = true;
        b.time = LocalDateTime.now();
        if (m != null) b.kahao = m.kahao;
        if (b.goods != null) b.goods.forEach((id, n) -> {
            Product p = find(s.products, x -> x.id.equals(id));
            if (p == null) return;
            p.sales += n;
            change(s, 's', id);
        });
        StubServer.push(s.id, "bill", b.id);
    }

    static Map<String, Integer> goods(Shop s, String list) {
        Map<String, Integer> out = new LinkedHashMap<>();
        for (String g : list.split("_")) {
            String[] f = g.split("\\|");
            int n;
            try {
                n = Integer.parseInt(f[1].trim());
            } catch (RuntimeException e) {
                throw new Refuse("3", "商品数量错误");
            }
            if (n <= 0 || find(s.products, p -> p.id.equals(f[0].trim())) == null) throw new Refuse("3", "商品不存在");
            out.merge(f[0].trim(), n, Integer::sum);
        }
        return out;
    }

    static BigDecimal total(Shop s, Map<String, Integer> goods) {
        BigDecimal t = BigDecimal.ZERO;
        for (Map.Entry<String, Integer> e : goods.entrySet()) {
            Product p = find(s.products, x -> x.id.equals(e.getKey()));
            t = t.add(new BigDecimal(p.price).multiply(BigDecimal.valueOf(e.getValue())));
        }
        return t;
    }

    // ---------------------------------------------------------------- goods management

    Object catmanage(Req r) {
        Shop s = r.shop;
        String act = r.v("acttype"), title = r.dec("title").trim();
        Cat c = act.equals("add") ? new Cat() : find(s.cats, x -> x.id.equals(r.v("catid")));
        if (c == null) throw new Refuse("3", "分类不存在");
        if (!act.equals("del")) {
            if (title.isEmpty()) throw new Refuse("3", "分类名称不能为空");
            if (find(s.cats, x -> x.title.equals(title) && x != c) != null) throw new Refuse("3", "分类名称已存在");
            c.title = title;
        }
        switch (act) {
            case "add" -> {
                c.id = next();
                c.sort = s.cats.stream().mapToInt(x -> x.sort).max().orElse(0) + 1;
                s.cats.add(c);
                change(s, 'c', c.id);
                return Json.obj("com_catmanage", Json.obj("id", c.id, "sort", "" + c.sort));
            }
            case "modi" -> c.sort = integer(r.v("sort"), c.sort);
            case "del" -> {
                s.cats.remove(c);
                for (Product p : s.products) {
                    if (!p.cat.equals(c.id)) continue;
                    p.cat = "0";
                    change(s, 'p', p.id);
                }
            }
            default -> throw new Refuse("3", "参数格式错误");
        }
        change(s, 'c', c.id);
        return Json.obj("com_catmanage", "OK");
    }

    Object promanage(Req r) {
        Shop s = r.shop;
        String act = r.v("acttype");
        Product p = act.equals("add") ? new Product() : find(s.products, x -> x.id.equals(r.v("proid")));
        if (p == null) throw new Refuse("3", "商品不存在");
        switch (act) {
            case "add", "modi" -> {
                String title = r.dec("title").trim(), cat = r.v("cat").trim();
                BigDecimal price = amount(r.v("price"));
                if (title.isEmpty()) throw new Refuse("3", "商品名称不能为空");
                if (price == null || price.signum() < 0) throw new Refuse("3", "商品价格格式错误");
                if (!cat.equals("0") && find(s.cats, c -> c.id.equals(cat)) == null) throw new Refuse("3", "分类不存在");
                p.title = title;
                p.price = r.v("price").trim();
                p.cat = cat;
                p.sort = integer(r.v("sort"), 1);
                p.pic = r.v("picurl");
                p.details = r.dec("details");
                if (act.equals("add")) {
                    p.id = next();
                    s.products.add(p);
                }
            }
            case "del" -> s.products.remove(p);
            default -> throw new Refuse("3", "参数格式错误");
        }
        change(s, 'p', p.id);
        return Json.obj("com_promanage_new", act.equals("add") ? Json.obj("id", p.id, "sort", "" + p.sort) : "OK");
    }

    // ---------------------------------------------------------------- coupons

    Object huodong(Req r) {
        Shop s = r.shop;
        Huodong h = find(s.huodongs, x -> x.id.equals(r.v("itemid")));
        if (h == null) h = find(s.huodongs, x -> x.def.equals("1"));
        if (h == null && !s.huodongs.isEmpty()) h = s.huodongs.get(0);
        List<Object> items = new ArrayList<>();
        for (Huodong x : s.huodongs)
            items.add(Json.obj("id", x.id, "title", x.title, "expire_time", x.expire, "default", x.def));
        List<Coupon> cs = h == null ? List.of() : new ArrayList<>(h.coupons);
        long used = cs.stream().filter(c -> c.used != null).count();
        List<Coupon> sorted = cs.stream().sorted(Comparator.comparing((Coupon c) -> c.sold).reversed()).toList();
        return Json.obj("com_huodong_detail", Json.obj("orderinfo", Json.obj("itemid", h == null ? "" : h.id,
                "title", h == null ? "" : h.title, "orderover", "" + cs.size(), "checkover", "" + used,
                "checking", "" + (cs.size() - used)), "itemlist", items, "couponlist", page(sorted, r,
                        c -> Json.obj("id", c.id, "orderid", c.orderid, "quanid", c.code, "realname", c.customer,
                                "Timestamp", "" + c.sold.atZone(ZoneId.systemDefault()).toEpochSecond(), "Tdate",
                                c.sold.format(DAY), "Ttime", c.sold.format(HOUR)))));
    }

    Object couponVer(Req r) {
        String code = r.v("coupon").trim();
        Huodong h = null;
        Coupon c = null;
        for (Huodong x : r.shop.huodongs) {
            Coupon y = find(x.coupons, z -> z.code.equalsIgnoreCase(code));
            if (y != null) {
                h = x;
                c = y;
            }
        }
        String status = "0", title;
        if (c == null) {
            status = "1";
            title = "券号 " + code + " 不存在";
        } else if (c.used != null) {
            status = "2";
            title = "该券已于 " + c.used.format(SEED_TIME) + " 使用";
        } else if (LocalDate.parse(h.expire).isBefore(LocalDate.now())) {
            status = "3";
            title = "该券已于 " + h.expire + " 过期";
        } else {
            title = h.title + "（" + c.customer + "）";
        }
        if (!r.v("isconsume").equals("1")) return Json.obj("com_coupon_ver", Json.obj("title", title, "status", status));
        if (c == null || !status.equals("0")) throw new Refuse("2", title);
        c.used = LocalDateTime.now();
        c.channel = "ch" + c.id + hex(4);
        return Json.obj("com_coupon_ver", Json.obj("title", title, "status", "0", "time", c.used.format(FULL),
                "channelmsgid", c.channel));
    }

    Object channel(Req r) {
        String id = r.v("channelid");
        for (Shop s : shops.values())
            for (Huodong h : s.huodongs)
                for (Coupon c : h.coupons)
                    if (!id.isEmpty() && id.equals(c.channel)) {
                        c.told = true;
                        StubServer.log("  customer " + c.customer + " told: coupon " + c.code + " used");
                        return Json.obj("user_channel", "OK");
                    }
        throw new Refuse("2", "无此推送通道");
    }

    // ---------------------------------------------------------------- messages, logout, feedback

    Object msglist(Req r) {
        String f = r.v("isreply");
        List<Msg> ms = r.shop.msgs.stream().filter(m -> f.equals("1") ? m.reply == null
                : !f.equals("2") || m.reply != null).sorted(Comparator.comparing((Msg m) -> m.time).reversed()).toList();
        return Json.obj("com_msglist", Json.obj("MyRecord", page(ms, r, m -> Json.obj("id", m.id, "msgcontent",
                m.content, "msgtype", m.type, "isreply", m.reply == null ? "0" : "1", "recontent",
                m.reply == null ? "" : m.reply, "realname", m.name, "avatar", "", "datetime", m.time.format(FULL)))));
    }

    Object msgdel(Req r) {
        Set<String> ids = new HashSet<>(Arrays.asList(r.v("msgids").split(",")));
        if (!r.shop.msgs.removeIf(m -> ids.contains(m.id))) throw new Refuse("2", "没有可删除的留言");
        return Json.obj("com_msgdel", "OK");
    }

    Object msgsend(Req r) {
        Msg m = find(r.shop.msgs, x -> x.id.equals(r.v("msgid")));
        if (m == null) throw new Refuse("2", "留言不存在");
        String text = r.dec("recontent").trim();
        if (text.isEmpty()) throw new Refuse("3", "回复内容不能为空");
        m.reply = text;
        m.replied = LocalDateTime.now();
        return Json.obj("com_msgsend", "OK");
    }

    Object logout(Req r) {
        sessions.remove(r.session);
        r.session = "";
        return Json.obj("logout", "1");
    }

    Object feedback(Req r) {
        String text = r.dec("content").trim();
        if (text.isEmpty()) throw new Refuse("3", "反馈内容不能为空");
        r.shop.feedback.add(LocalDateTime.now().format(FULL) + " " + text);
        return Json.obj("com_feedback", "OK");
    }

    // ---------------------------------------------------------------- pages WebViewActivity opens

    synchronized String[] webPage(String path, Map<String, String> q) {
        switch (path) {
            case "/txt.php" -> {
                return switch (q.getOrDefault("n", "")) {
                    case "about" -> new String[] {"关于我们", "美车宝是为洗车美容门店打造的会员与收款管理工具。"};
                    case "regagree" -> new String[] {"会员注册协议", "会员注册即表示同意门店的储值与消费规则。"};
                    case "level" -> new String[] {"会员等级权限", "会员按累计储值分级，等级越高折扣越多。"};
                    case "comregagree" -> new String[] {"商家服务协议", "商家注册即同意遵守平台的服务与结算规则。"};
                    default -> null;
                };
            }
            case "/page/help.php" -> {
                return new String[] {"商家帮助文档", "收款、会员、商品与卡券的使用说明。"};
            }
            case "/index.php" -> {
                String id = q.getOrDefault("id", "");
                if ("shangjia_pro_show".equals(q.get("act"))) {
                    for (Shop s : shops.values()) {
                        Product p = find(s.products, x -> x.id.equals(id));
                        if (p != null) return new String[] {p.title, s.name + " · ￥" + p.price + " · " + p.details};
                    }
                } else if ("showshangjia".equals(q.get("act"))) {
                    Shop s = byId(id);
                    if (s != null) return new String[] {s.name, "欢迎光临 " + s.name + "，扫码关注享会员优惠。"};
                }
                return null;
            }
            case "/" -> {
                return new String[] {"美车宝", "本地服务器"};
            }
            default -> {
                return null;
            }
        }
    }

    /** A customer's message to the shop (it comes from outside the app); returns its id. */
    synchronized String customerMsg(String shop, String name, String type, String content) {
        Msg m = new Msg();
        m.id = next();
        m.name = name;
        m.type = type;
        m.content = content;
        m.time = LocalDateTime.now();
        byId(shop).msgs.add(m);
        StubServer.push(shop, "msg", m.id);
        return m.id;
    }

    synchronized void offer(String version, String url) {
        offerVersion = version;
        offerUrl = url;
    }

    // ---------------------------------------------------------------- helpers

    <T> List<Object> page(List<T> rows, Req r, Function<T, Object> f) {
        int p = Math.max(1, integer(r.v("page"), 1)), from = Math.min(rows.size(), (p - 1) * PAGE);
        int to = Math.min(rows.size(), from + PAGE);
        List<Object> out = new ArrayList<>();
        for (T t : rows.subList(from, to)) out.add(f.apply(t));
        if (to == rows.size()) out.add(Json.obj("END", "1"));
        return out;
    }

    static <T> T find(Collection<T> c, Predicate<T> p) {
        for (T t : c) if (p.test(t)) return t;
        return null;
    }

    static <T> List<String> ids(List<T> c, Function<T, String> f) {
        return c.stream().map(f).toList();
    }

    static <T> T first(List<T> l) {
        return l.isEmpty() ? null : l.get(0);
    }

    Shop byId(String id) {
        return find(shops.values(), s -> s.id.equals(id));
    }

    static Member member(Shop s, String mobileOrCard) {
        return mobileOrCard == null ? null
                : find(s.members, m -> m.mobile.equals(mobileOrCard) || m.kahao.equals(mobileOrCard));
    }

    static Member card(Shop s, String kahao) {
        Member m = find(s.members, x -> x.kahao.equals(kahao));
        if (m == null) throw new Refuse("602", "无此会员");
        return m;
    }

    static BigDecimal spent(Shop s, Member m) {
        return sum(bills(s, b -> m.kahao.equals(b.kahao) && !b.kind.equals("topup")));
    }

    static BigDecimal sum(List<Bill> bs) {
        return bs.stream().map(b -> b.money).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    static BigDecimal amount(String s) {
        try {
            return new BigDecimal(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static String money(BigDecimal b) {
        return b.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    static int integer(String s, int dflt) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    static Map<String, Object> node(String cid, String name, int paixu, Object... kids) {
        Map<String, Object> m = Json.obj("cid", cid, "name", name, "paixu", "" + paixu);
        if (kids.length > 0) m.put("childNodes", List.of(kids));
        return m;
    }

    static Map<?, ?> node(List<?> nodes, String cid) {
        for (Object o : nodes) if (((Map<?, ?>) o).get("cid").equals(cid)) return (Map<?, ?>) o;
        return null;
    }

    static List<?> kids(Map<?, ?> node) {
        Object k = node.get("childNodes");
        return k == null ? List.of() : (List<?>) k;
    }

    void seen(String id) {
        try {
            seq = Math.max(seq, Integer.parseInt(id));
        } catch (NumberFormatException ignored) {
            // not numeric: nothing to skip
        }
    }

    String next() {
        return String.valueOf(++seq);
    }

    String hex(int bytes) {
        byte[] b = new byte[bytes];
        rnd.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    static String md5(String s) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
