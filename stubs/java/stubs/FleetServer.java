// Stand-in for the fleet backend, which can't be had here: a small HTTP server on 127.0.0.1 that
// serves every ApiService path from in-memory data seeded from stubs/fleet-data.json.
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collector;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class FleetServer {
    public static final String DEFAULT_SEED = "stubs/fleet-data.json";
    private static final Gson GSON = new Gson();
    private static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final List<String> ANSWERS = Arrays.asList("OK", "NC", "NA", "PD");
    private static final Collector<JsonElement, JsonArray, JsonArray> ARR =
            Collector.of(JsonArray::new, JsonArray::add, (a, b) -> { a.addAll(b); return a; });

    private final JsonObject data;
    private final HttpServer http;
    private final byte[] secret = new byte[32];
    private final List<Route> routes = new ArrayList<>();
    private long accessSeconds = 3600;
    private long refreshSeconds = 7 * 24 * 3600;
    private int seq = 10000;
    private String failPath;
    private int failStatus;

    public static FleetServer start(int port) {
        return start(port, DEFAULT_SEED);
    }

    /** Each start reads the seed again, so every server gets a fresh copy of the data. */
    public static FleetServer start(int port, String seedFile) {
        try {
            String text = new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8);
            // "@hoje", "@hoje+N" and "@hoje-N" become dates relative to today.
            Matcher m = Pattern.compile("@hoje([+-]\\d+)?").matcher(text);
            StringBuffer seeded = new StringBuffer();
            while (m.find()) m.appendReplacement(seeded, LocalDate.now().plusDays(m.group(1) == null ? 0 : Long.parseLong(m.group(1))).toString());
            m.appendTail(seeded);
            return new FleetServer(port, JsonParser.parseString(seeded.toString()).getAsJsonObject());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private FleetServer(int port, JsonObject data) throws IOException {
        this.data = data;
        new SecureRandom().nextBytes(secret);
        routes();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }
    public String baseUrl() { return "http://127.0.0.1:" + port() + "/"; }
    public void stop() { http.stop(0); }
    public void setAccessTokenSeconds(long seconds) { accessSeconds = seconds; }
    public void setRefreshTokenSeconds(long seconds) { refreshSeconds = seconds; }
    /**
     * The next call to this path (e.g. "api/frota/viagens") fails with this 5xx status. Only for
     * server failures that no rule of this replacement gives; a refusal comes from the rules.
     */
    public synchronized void failNext(String path, int status) { failPath = path; failStatus = status; }

    /** The live data, for tests to read what a call stored. Calls are served one at a time under the server's lock. */
    public JsonObject data() { return data; }

    /** Port in args[0], optional seed file in args[1], optional access and refresh token lifetimes in seconds in args[2] and args[3]. */
    public static void main(String[] args) {
        FleetServer server = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : DEFAULT_SEED);
        if (args.length > 2) server.setAccessTokenSeconds(Long.parseLong(args[2]));
        if (args.length > 3) server.setRefreshTokenSeconds(Long.parseLong(args[3]));
        System.out.println(server.baseUrl());
    }

    // ---- routes ----

    private void routes() {
        on("POST", "api/mobile/auth/login", r -> {
            JsonObject b = r.body(), u = find(arr("usuarios"), "login", s(b, "login"));
            if (u == null || !s(u, "senha").equals(s(b, "senha"))) throw new Fail(401, "Usuário ou senha inválidos.");
            return issue(u);
        });
        on("POST", "api/mobile/auth/refresh", r -> {
            JsonObject t = takeRefresh(s(r.body(), "refreshToken"));
            if (t == null) throw new Fail(401, "Sessão expirada. Entre novamente.");
            return issue(find(arr("usuarios"), "login", s(t, "login")));
        });
        on("POST", "api/mobile/auth/logout", r -> takeRefresh(s(r.body(), "refreshToken")) != null);

        on("GET", "api/frota/veiculos/lookups", r -> {
            JsonObject o = new JsonObject();
            o.add("centrosCusto", arr("centrosCusto"));
            o.add("filiais", arr("filiais"));
            return o;
        });
        on("GET", "api/frota/veiculos", r -> list("veiculos").stream().filter(v -> v.get("ativo").getAsBoolean()).collect(ARR));
        on("GET", "api/frota/veiculos/{id}", r -> vehicle(r.p(0)));

        // trips
        on("GET", "api/frota/viagens", r -> {
            List<String> sit = codes(r.q("situacao"));
            String veh = r.q("idVeiculo"), mot = r.q("idMotorista");
            return list("viagens").stream().filter(t -> sit.contains(s(t, "situacao"))
                    && (veh == null || veh.equals(s(t, "idveiculo")))
                    && (mot == null || mot.equals(s(t, "idmotorista")) || mot.equals(s(t, "idmotorista_prev")))).collect(ARR);
        });
        on("POST", "api/frota/viagens", r -> {
            JsonObject b = r.body(), v = vehicle(i(b, "idveiculo")), t = new JsonObject();
            JsonObject m = driver(i(b, "idmotorista_prev"));
            t.addProperty("idviagem", seq++);
            t.addProperty("codviagem", nextCode("viagens", "codviagem"));
            t.addProperty("idveiculo", i(v, "idVeiculo"));
            t.addProperty("placa", s(v, "placa"));
            t.addProperty("descVeiculo", s(v, "descricao"));
            t.addProperty("situacao", "AB");
            t.addProperty("idmotorista_prev", i(m, "idMotorista"));
            t.addProperty("nomeMotoristaPrev", s(m, "nome"));
            copyEach(t, b, "idempresa", "idfilial", "idccusto", "idfuncresp", "finalidade", "destino", "obs", "dtsaida_prev", "dtretorno_prev", "prevretorno");
            arr("viagens").add(t);
            return t;
        });
        on("POST", "api/frota/viagens/{id}/iniciar", r -> {
            JsonObject t = trip(r.p(0)), b = r.body();
            if (!"AB".equals(s(t, "situacao"))) throw new Fail(409, "A viagem não está em aberto.");
            blockIfNonConforming("VIA", r.p(0), "SAI");
            Integer km = i(b, "kmsaida");
            String date = s(b, "dtsaida");
            if (km == null || km <= 0 || date == null) throw new Fail(400, "Informe data e KM de saída válidos.");
            JsonObject m = driver(i(b, "idmotorista"));
            t.addProperty("situacao", "EXE");
            t.addProperty("dtsaida", date);
            t.addProperty("kmsaida", km);
            t.addProperty("idmotorista", i(m, "idMotorista"));
            t.addProperty("nomeMotorista", s(m, "nome"));
            copy(t, b, "obs");
            return t;
        });
        on("POST", "api/frota/viagens/{id}/fechar", r -> {
            JsonObject t = trip(r.p(0)), b = r.body();
            if (!"EXE".equals(s(t, "situacao"))) throw new Fail(409, "A viagem não está em execução.");
            blockIfNonConforming("VIA", r.p(0), "RET");
            Integer km = i(b, "kmretorno"), start = i(t, "kmsaida");
            String date = s(b, "dtretorno");
            if (km == null || date == null) throw new Fail(400, "Informe data e KM de retorno.");
            if (start != null && km < start) throw new Fail(400, "O KM de retorno (" + km + ") não pode ser menor que o KM de saída (" + start + ").");
            t.addProperty("situacao", "FE");
            t.addProperty("dtretorno", date);
            t.addProperty("kmretorno", km);
            copy(t, b, "obs");
            copy(t, b, "movimentoLoc");
            return t;
        });
        on("POST", "api/mobile/frota/viagens/{idViagem}/localizacao", r -> {
            JsonObject t = trip(r.p(0)), b = r.body();
            if (!"EXE".equals(s(t, "situacao"))) throw new Fail(409, "A viagem não está em execução.");
            String op = s(b, "idOperacao");
            if (op == null) throw new Fail(400, "Informe o idOperacao da posição.");
            if (find(arr("localizacoes"), "idOperacao", op) != null) {
                r.message = "Posição já recebida.";
                return false;
            }
            b.addProperty("idViagem", r.p(0));
            arr("localizacoes").add(b);
            return true;
        });

        // checklists, same shape for trips and rentals
        for (String[] k : new String[][]{{"VIA", "api/frota/viagens"}, {"LOC", "api/comercial/reservas-locacao"}}) {
            String kind = k[0], base = k[1] + "/{id}/checklists";
            on("GET", base + "/modelos", r -> {
                movement(kind, r.p(0));
                return list("checklists").stream().filter(c -> kind.equals(s(c, "uso"))).map(c -> {
                    JsonObject m = new JsonObject();
                    copyEach(m, c, "idChecklist", "codigo", "descricao");
                    m.addProperty("quantidadeItens", c.getAsJsonArray("itens").size());
                    return m;
                }).collect(ARR);
            });
            on("GET", base, r -> {
                movement(kind, r.p(0));
                return list("execucoes").stream().filter(e -> kind.equals(s(e, "tipo")) && r.p(0) == i(e, "idViagem")
                        && (r.q("momento") == null || r.q("momento").equalsIgnoreCase(s(e, "momento")))).collect(ARR);
            });
            on("POST", base, r -> {
                JsonObject mov = movement(kind, r.p(0)), b = r.body();
                JsonObject model = find(arr("checklists"), "idChecklist", i(b, "idChecklist"));
                if (model == null || !kind.equals(s(model, "uso"))) throw new Fail(404, "Modelo de checklist não encontrado.");
                String moment = s(b, "momento");
                if (!"SAI".equals(moment) && !"RET".equals(moment)) throw new Fail(400, "Momento do checklist inválido.");
                JsonObject e = new JsonObject();
                e.addProperty("idViagemChecklist", seq++);
                e.addProperty("tipo", kind);
                e.addProperty("idViagem", r.p(0));
                e.addProperty("idChecklist", i(model, "idChecklist"));
                e.addProperty("momento", moment);
                e.addProperty("situacao", "PD");
                e.addProperty("dataCadastro", now());
                e.addProperty("codigoChecklist", i(model, "codigo"));
                e.addProperty("descricaoChecklist", s(model, "descricao"));
                e.addProperty("idVeiculo", i(mov, "idveiculo", "idVeiculo"));
                JsonArray items = new JsonArray();
                for (JsonObject mi : objs(model.getAsJsonArray("itens"))) {
                    JsonObject it = mi.deepCopy();
                    it.addProperty("idViagemChecklistItem", seq++);
                    it.addProperty("resposta", "PD");
                    it.add("fotos", new JsonArray());
                    items.add(it);
                }
                e.add("itens", items);
                arr("execucoes").add(e);
                return e;
            });
            on("GET", base + "/{ex}", r -> execution(kind, r.p(0), r.p(1)));
            on("PUT", base + "/{ex}/itens", r -> {
                JsonObject e = execution(kind, r.p(0), r.p(1)), b = r.body();
                for (JsonObject a : objs(b.getAsJsonArray("itens"))) {
                    JsonObject it = find(e.getAsJsonArray("itens"), "idViagemChecklistItem", s(a, "idViagemChecklistItem"));
                    if (it == null) throw new Fail(400, "O item " + s(a, "idViagemChecklistItem") + " não pertence ao checklist.");
                    String answer = s(a, "resposta");
                    if (answer == null || !ANSWERS.contains(answer.toUpperCase(Locale.ROOT))) throw new Fail(400, "Resposta inválida para o item " + s(it, "descricao") + ".");
                    it.addProperty("resposta", answer.toUpperCase(Locale.ROOT));
                    it.addProperty("observacao", s(a, "observacao"));
                }
                return e;
            });
            on("POST", base + "/{ex}/confirmar", r -> {
                JsonObject e = execution(kind, r.p(0), r.p(1)), b = r.body();
                for (JsonObject it : objs(e.getAsJsonArray("itens")))
                    if ("PD".equals(s(it, "resposta"))) throw new Fail(400, "Responda todos os itens antes de confirmar o checklist.");
                String signature = s(b, "assinatura");
                if (signature != null) {
                    bytes(signature);
                    files().addProperty("assinatura/" + r.p(1), signature);
                }
                e.addProperty("situacao", "CF");
                e.addProperty("dataConfirmacao", now());
                e.addProperty("observacao", s(b, "observacao"));
                return e;
            });
            on("POST", base + "/{ex}/fotos", r -> {
                JsonObject e = execution(kind, r.p(0), r.p(1)), b = r.body();
                JsonObject it = find(e.getAsJsonArray("itens"), "idViagemChecklistItem", s(b, "idViagemChecklistItem"));
                if (it == null) throw new Fail(400, "Informe um item do checklist para a foto.");
                String file = s(b, "arquivo");
                JsonObject f = new JsonObject();
                f.addProperty("idViagemChecklistFoto", seq++);
                f.addProperty("idViagemChecklist", r.p(1));
                f.addProperty("idViagemChecklistItem", i(it, "idViagemChecklistItem"));
                copyEach(f, b, "nomeArquivo", "descricao", "tipoMime");
                f.addProperty("tamanhoBytes", bytes(file).length);
                files().addProperty("checklist/" + i(f, "idViagemChecklistFoto"), file);
                it.getAsJsonArray("fotos").add(f);
                return f;
            });
            on("DELETE", base + "/{ex}/fotos/{foto}", r -> {
                checklistPhoto(execution(kind, r.p(0), r.p(1)), r.p(2), true);
                files().remove("checklist/" + r.p(2));
                return true;
            });
            on("GET", base + "/{ex}/fotos/{foto}", r -> {
                String mime = s(checklistPhoto(execution(kind, r.p(0), r.p(1)), r.p(2), false), "tipoMime");
                return new Raw(bytes(s(files(), "checklist/" + r.p(2))), mime);
            });
        }

        // route deliveries
        on("GET", "api/mobile/frota/viagens/{idViagem}/entregas", r -> {
            JsonObject t = trip(r.p(0));
            if (!Objects.equals(r.q("idVeiculo"), s(t, "idveiculo"))) throw new Fail(409, "A viagem não pertence ao veículo selecionado.");
            JsonObject o = route(t).deepCopy();
            List<JsonObject> stops = objs(o.getAsJsonArray("paradas"));
            int pending = (int) stops.stream().filter(p -> "PE".equals(s(p, "situacao"))).count();
            o.addProperty("codViagem", i(t, "codviagem"));
            o.addProperty("totalParadas", stops.size());
            o.addProperty("pendentes", pending);
            o.addProperty("concluidas", stops.size() - pending);
            return o;
        });
        on("POST", "api/mobile/frota/viagens/{idViagem}/entregas/{idParada}/confirmar", r -> {
            JsonObject t = trip(r.p(0)), b = r.body();
            String op = s(b, "idOperacao");
            if (op == null) throw new Fail(400, "Informe o idOperacao da confirmação.");
            JsonObject done = find(arr("entregasConfirmadas"), "idOperacao", op);
            if (done != null) {
                JsonObject again = done.getAsJsonObject("resposta").deepCopy();
                again.addProperty("jaProcessada", true);
                again.addProperty("mensagem", "Esta entrega já foi processada.");
                return again;
            }
            JsonObject rota = route(t);
            List<JsonObject> stops = objs(rota.getAsJsonArray("paradas"));
            JsonObject p = need(find(rota.getAsJsonArray("paradas"), "idRotaParada", r.p(1)), "Parada não encontrada na rota.");
            if (!"PE".equals(s(p, "situacao"))) throw new Fail(409, "Esta parada já foi confirmada.");
            String result = s(b, "situacao") == null ? "" : s(b, "situacao").toUpperCase(Locale.ROOT);
            if (!Arrays.asList("ET", "PA", "NE").contains(result)) throw new Fail(400, "Resultado da entrega inválido.");
            String note = s(b, "observacao");
            if (!"ET".equals(result) && (note == null || note.trim().isEmpty())) throw new Fail(400, "Informe a justificativa para entrega parcial ou não realizada.");
            boolean outOfOrder = stops.stream().anyMatch(x -> "PE".equals(s(x, "situacao")) && i(x, "ordem") < i(p, "ordem"));
            int concluded = (int) stops.stream().filter(x -> !"PE".equals(s(x, "situacao"))).count() + 1;
            int photos = 0;
            for (JsonObject f : objs(b.getAsJsonArray("fotos"))) {
                bytes(s(f, "conteudoBase64"));
                files().addProperty("entrega/" + r.p(1) + "/" + (i(p, "quantidadeFotos") + photos++) + "_" + s(f, "nomeArquivo"), s(f, "conteudoBase64"));
            }
            p.addProperty("situacao", result);
            p.addProperty("sequenciaExecucao", concluded);
            p.addProperty("dataConclusao", now());
            p.addProperty("observacaoConfirmacao", note);
            p.addProperty("foraSequencia", outOfOrder);
            p.addProperty("quantidadeFotos", i(p, "quantidadeFotos") + photos);
            copyEach(p, b, "latitude", "longitude", "precisaoGpsMetros", "statusGps");
            int pending = stops.size() - concluded;
            if (pending == 0) rota.addProperty("situacao", "CO");
            JsonObject c = new JsonObject();
            c.add("parada", p.deepCopy());
            c.addProperty("foraSequencia", outOfOrder);
            c.addProperty("jaProcessada", false);
            c.addProperty("mensagem", "Entrega registrada. " + concluded + " de " + stops.size() + " concluída(s), "
                    + pending + " pendente(s)." + (outOfOrder ? " Entrega registrada fora da sequência." : ""));
            done = new JsonObject();
            done.addProperty("idOperacao", op);
            done.add("resposta", c);
            arr("entregasConfirmadas").add(done);
            return c;
        });

        // fuel
        on("GET", "api/mobile/frota/combustiveis-veiculo", r -> vehicle(r.qi("idVeiculo")).getAsJsonArray("combustiveis").asList().stream()
                .map(id -> find(arr("combustiveis"), "idCombustivel", id.getAsInt())).filter(Objects::nonNull).collect(ARR));
        on("GET", "api/mobile/frota/abastecimentos", r -> {
            LocalDate from = day(r.q("dataInicial")), to = day(r.q("dataFinal"));
            return list("abastecimentos").stream()
                    .filter(a -> Objects.equals(r.q("idVeiculo"), s(a, "idVeiculo"))
                            && !day(s(a, "data")).isBefore(from) && !day(s(a, "data")).isAfter(to))
                    .sorted(Comparator.comparing((JsonObject a) -> s(a, "data") + " " + s(a, "hora")).reversed())
                    .map(a -> {
                        JsonObject o = a.deepCopy();
                        o.addProperty("combustivel", s(find(arr("combustiveis"), "idCombustivel", i(a, "idCombustivel")), "descricao"));
                        o.addProperty("fornecedor", label(find(arr("fornecedores"), "idForn", i(a, "idFornecedor"))));
                        return o;
                    }).collect(ARR);
        });
        on("GET", "api/mobile/frota/abastecimentos/ultimo-km", r -> lastKm(r.qi("idVeiculo"), r.qi("idCombustivel"), day(r.q("data"))));
        on("GET", "api/mobile/frota/abastecimentos/validar-km", r -> {
            int last = lastKm(r.qi("idVeiculo"), r.qi("idCombustivel"), day(r.q("data"))), km = r.qi("km");
            return check(km > last, "O KM informado (" + km + ") deve ser maior que o último KM registrado para o combustível (" + last + ").");
        });
        on("GET", "api/mobile/frota/abastecimentos/validar-tanque", r -> {
            Double tank = d(vehicle(r.qi("idVeiculo")), "tanque");
            double liters = Double.parseDouble(r.q("litros"));
            return check(liters <= tank, String.format(new Locale("pt", "BR"),
                    "A quantidade informada (%.2f L) excede a capacidade do tanque do veículo (%.2f L).", liters, tank));
        });
        on("POST", "api/mobile/frota/abastecimentos", r -> {
            JsonObject b = r.body(), v = vehicle(i(b, "idVeiculo"));
            Integer fuel = i(b, "idCombustivel"), km = i(b, "hodometro");
            JsonObject supplier = find(arr("fornecedores"), "idForn", i(b, "idFornecedor"));
            LocalDate date = day(s(b, "data"));
            if (fuel == null || !v.getAsJsonArray("combustiveis").contains(GSON.toJsonTree(fuel))) throw new Fail(400, "Combustível não configurado para o veículo.");
            if (supplier == null || !supplier.get("usaAbastecimento").getAsBoolean()) throw new Fail(400, "Fornecedor não habilitado para abastecimento.");
            if (date == null) throw new Fail(400, "Informe a data do abastecimento.");
            if (d(b, "qtdeLitros") == null || d(b, "qtdeLitros") <= 0) throw new Fail(400, "Informe a quantidade de litros.");
            if (km == null || km <= 0) throw new Fail(400, "Informe um hodômetro válido.");
            JsonObject a = new JsonObject();
            a.addProperty("idAbastece", seq++);
            a.addProperty("codigo", nextCode("abastecimentos", "codigo"));
            a.addProperty("data", date.toString());
            a.addProperty("km", km);
            a.add("litros", b.get("qtdeLitros"));
            copyEach(a, b, "idVeiculo", "idMotorista", "idCombustivel", "idFornecedor", "hora", "valorUnitario", "valorTotal", "numeroRecibo");
            arr("abastecimentos").add(a);
            return a;
        });

        on("GET", "api/mobile/frota/fornecedores", r -> {
            String use = r.q("uso"), q = plain(r.q("q")), digits = q.replaceAll("\\D", "");
            return list("fornecedores").stream().filter(f -> ("ABASTECIMENTO".equalsIgnoreCase(use) ? f.get("usaAbastecimento").getAsBoolean()
                    : !"OS".equalsIgnoreCase(use) || f.get("usaOs").getAsBoolean())
                    && (plain(s(f, "nome")).contains(q) || plain(s(f, "fantasia")).contains(q)
                    || !digits.isEmpty() && s(f, "cnpj").replaceAll("\\D", "").contains(digits))).collect(ARR);
        });

        // service orders
        on("GET", "api/mobile/frota/ordens-servico", r -> {
            List<String> sit = codes(r.q("situacao"));
            return list("ordensServico").stream().filter(o -> Objects.equals(r.q("idVeiculo"), s(o, "idVeiculo"))
                    && sit.contains(s(o, "situacao"))).map(this::summary).collect(ARR);
        });
        on("POST", "api/mobile/frota/ordens-servico/validar-servicos", r -> {
            JsonObject b = r.body();
            LocalDate ref = day(s(b, "dataReferencia"));
            return b.getAsJsonArray("idOsServicos").asList().stream()
                    .map(id -> serviceStatus(i(b, "idVeiculo"), id.getAsInt(), i(b, "idOsAtual"), ref == null ? LocalDate.now() : ref)).collect(ARR);
        });
        on("POST", "api/mobile/frota/ordens-servico/simplificada", r -> saveOrder(r.body()));
        on("GET", "api/mobile/frota/ordens-servico/{id}", r -> order(r.p(0)));
        on("GET", "api/mobile/frota/ordens-servico/{id}/fotos", r -> order(r.p(0)).getAsJsonArray("fotos"));
        on("POST", "api/mobile/frota/ordens-servico/{id}/fotos", r -> {
            JsonObject b = r.body();
            return addOrderPhoto(order(r.p(0)), s(b, "nomeArquivo"), s(b, "conteudoBase64"));
        });
        on("DELETE", "api/mobile/frota/ordens-servico/{id}/fotos/{nome}", r -> {
            JsonArray photos = order(r.p(0)).getAsJsonArray("fotos");
            photos.remove(need(find(photos, "nomeArquivo", r.ps(1)), "Foto não encontrada."));
            files().remove("os/" + r.p(0) + "/" + r.ps(1));
            return true;
        });
        on("GET", "api/mobile/frota/ordens-servico/{id}/fotos/{nome}", r -> {
            need(find(order(r.p(0)).getAsJsonArray("fotos"), "nomeArquivo", r.ps(1)), "Foto não encontrada.");
            return new Raw(bytes(s(files(), "os/" + r.p(0) + "/" + r.ps(1))), "image/jpeg");
        });
        on("GET", "api/frota/os-servicos/view", r -> arr("servicosOs"));
        on("GET", "api/os-exec/{id}/itens", r -> objs(order(r.p(0)).getAsJsonArray("itens")).stream().map(it -> {
            JsonObject o = new JsonObject();
            copy(o, it, "idOsItem");
            copy(o, it, "status");
            copy(o, it, "descServ", "descricaoServico");
            copy(o, it, "hh");
            return o;
        }).collect(ARR));

        on("GET", "api/mobile/frota/motorista/alerta-cnh", r -> {
            JsonObject m = driver(r.qi("idMotorista")), a = new JsonObject();
            LocalDate valid = day(s(m, "validadeCnh"));
            long days = ChronoUnit.DAYS.between(LocalDate.now(), valid);
            a.addProperty("possuiAlerta", days <= 30);
            a.addProperty("classificacao", days < 0 ? "VENCIDA" : days <= 30 ? "A_VENCER" : "REGULAR");
            a.addProperty("mensagem", days < 0 ? "Sua CNH venceu em " + valid.format(DMY) + ". Regularize antes de dirigir."
                    : days <= 30 ? "Sua CNH vence em " + days + " dia(s), em " + valid.format(DMY) + "." : "CNH válida até " + valid.format(DMY) + ".");
            a.addProperty("numeroCnh", s(m, "numeroCnh"));
            a.addProperty("validadeCnh", valid.toString());
            a.addProperty("diasParaVencer", days);
            return a;
        });

        // rentals
        on("GET", "api/comercial/reservas-locacao/motorista", r -> list("locacoes").stream()
                .filter(l -> Objects.equals(r.q("idVeiculo"), s(l, "idVeiculo")) && Arrays.asList("AB", "EXE").contains(s(l, "situacao"))
                        && Objects.equals(r.q("idMotorista"), s(l, "idMotorista"))).collect(ARR));
        on("POST", "api/comercial/reservas-locacao/{id}/executar-motorista", r -> {
            JsonObject l = rental(r.p(0)), b = r.body();
            if (!"AB".equals(s(l, "situacao"))) throw new Fail(409, "A locação não está em aberto.");
            blockIfNonConforming("LOC", r.p(0), "SAI");
            LocalDate date = day(s(b, "data"));
            Integer km = i(b, "km");
            if (date == null || km == null || km <= 0) throw new Fail(400, "Informe data, hora e KM de saída válidos.");
            l.addProperty("situacao", "EXE");
            l.addProperty("dataSaida", date.toString());
            copy(l, b, "horaSaida", "hora");
            l.addProperty("kmInicial", km);
            if (i(b, "idMotorista") != null && i(b, "idMotorista") > 0) l.addProperty("idMotorista", i(driver(i(b, "idMotorista")), "idMotorista"));
            return true;
        });
        on("PUT", "api/comercial/reservas-locacao/{id}/retorno-motorista", r -> {
            JsonObject l = rental(r.p(0)), b = r.body();
            if (!"EXE".equals(s(l, "situacao"))) throw new Fail(409, "A locação não está em execução.");
            blockIfNonConforming("LOC", r.p(0), "RET");
            LocalDate date = day(s(b, "data"));
            Integer km = i(b, "km"), start = i(l, "kmInicial");
            if (date == null || km == null || km <= 0) throw new Fail(400, "Informe data, hora e KM de retorno válidos.");
            if (start != null && km < start) throw new Fail(400, "O KM de retorno (" + km + ") não pode ser menor que o KM inicial (" + start + ").");
            l.addProperty("dataRetorno", date.toString());
            copy(l, b, "horaRetorno", "hora");
            l.addProperty("kmFinal", km);
            return true;
        });
    }

    // ---- auth ----

    private JsonObject issue(JsonObject user) throws Exception {
        long now = Instant.now().getEpochSecond(), exp = now + accessSeconds, refreshExp = now + refreshSeconds;
        JsonObject claims = new JsonObject();
        claims.addProperty("sub", s(user, "login"));
        claims.addProperty("idFunc", i(user, "idFunc"));
        claims.addProperty("idEmpresa", i(user, "idEmpresa"));
        claims.addProperty("iat", now);
        claims.addProperty("exp", exp);
        claims.addProperty("jti", seq++);
        String unsigned = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "." + b64(claims.toString().getBytes(StandardCharsets.UTF_8));
        String refresh = UUID.randomUUID().toString();
        JsonObject stored = new JsonObject();
        stored.addProperty("login", s(user, "login"));
        stored.addProperty("expiraEm", refreshExp);
        obj("refreshTokens").add(refresh, stored);
        JsonObject v = i(user, "idVeiculoAtual") == null ? null : find(arr("veiculos"), "idVeiculo", i(user, "idVeiculoAtual"));
        JsonObject o = new JsonObject();
        o.addProperty("token", unsigned + "." + b64(sign(unsigned)));
        o.addProperty("refreshToken", refresh);
        o.addProperty("tokenExpiraEm", iso(exp));
        o.addProperty("refreshTokenExpiraEm", iso(refreshExp));
        o.addProperty("nomeUsuario", s(user, "nome"));
        copyEach(o, user, "idFunc", "idEmpresa", "idFilial", "idMotorista", "idVeiculoAtual");
        if (v != null) o.addProperty("descVeiculoAtual", s(v, "descricao"));
        return o;
    }

    /** Removes the refresh token and returns its record when it was still valid, else null. */
    private JsonObject takeRefresh(String token) {
        JsonElement t = obj("refreshTokens").remove(token);
        return t != null && t.getAsJsonObject().get("expiraEm").getAsLong() > Instant.now().getEpochSecond() ? t.getAsJsonObject() : null;
    }

    private JsonObject authenticate(String header) {
        if (header == null || !header.startsWith("Bearer ")) throw new Fail(401, "Token de acesso não informado.");
        String[] parts = header.substring(7).trim().split("\\.");
        JsonObject claims;
        try {
            if (parts.length != 3 || !MessageDigest.isEqual(b64(sign(parts[0] + "." + parts[1])).getBytes(StandardCharsets.UTF_8), parts[2].getBytes(StandardCharsets.UTF_8)))
                throw new Fail(401, "Token de acesso inválido.");
            claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Fail f) {
            throw f;
        } catch (Exception e) {
            throw new Fail(401, "Token de acesso inválido.");
        }
        if (claims.get("exp").getAsLong() <= Instant.now().getEpochSecond()) throw new Fail(401, "Token de acesso expirado.");
        return find(arr("usuarios"), "login", s(claims, "sub"));
    }

    private byte[] sign(String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String b64(byte[] value) { return Base64.getUrlEncoder().withoutPadding().encodeToString(value); }

    private static String iso(long epochSecond) {
        return OffsetDateTime.ofInstant(Instant.ofEpochSecond(epochSecond), ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx"));
    }

    // ---- domain helpers ----

    private JsonObject vehicle(Integer id) { return need(find(arr("veiculos"), "idVeiculo", id), "Veículo não encontrado."); }
    private JsonObject trip(int id) { return need(find(arr("viagens"), "idviagem", id), "Viagem não encontrada."); }
    private JsonObject rental(int id) { return need(find(arr("locacoes"), "idLocacao", id), "Locação não encontrada."); }
    private JsonObject order(int id) { return need(find(arr("ordensServico"), "idOs", id), "O.S. não encontrada."); }
    private JsonObject movement(String kind, int id) { return "LOC".equals(kind) ? rental(id) : trip(id); }

    private JsonObject driver(Integer id) {
        JsonObject m = find(arr("motoristas"), "idMotorista", id);
        if (m == null) throw new Fail(400, "Motorista não encontrado.");
        return m;
    }

    private JsonObject execution(String kind, int movement, int id) {
        movement(kind, movement);
        return need(list("execucoes").stream().filter(e -> kind.equals(s(e, "tipo")) && movement == i(e, "idViagem") && id == i(e, "idViagemChecklist"))
                .findFirst().orElse(null), "Checklist não encontrado.");
    }

    private JsonObject checklistPhoto(JsonObject execution, int id, boolean remove) {
        for (JsonObject it : objs(execution.getAsJsonArray("itens"))) {
            JsonObject f = find(it.getAsJsonArray("fotos"), "idViagemChecklistFoto", id);
            if (f != null && remove) it.getAsJsonArray("fotos").remove(f);
            if (f != null) return f;
        }
        throw new Fail(404, "Foto não encontrada.");
    }

    /** A confirmed checklist with a high-severity non-conformity blocks the movement. */
    private void blockIfNonConforming(String kind, int movement, String moment) {
        for (JsonObject e : list("execucoes"))
            if (kind.equals(s(e, "tipo")) && movement == i(e, "idViagem") && moment.equals(s(e, "momento")) && "CF".equals(s(e, "situacao"))
                    && objs(e.getAsJsonArray("itens")).stream().anyMatch(it -> "NC".equals(s(it, "resposta")) && i(it, "severidade") >= 3))
                throw new Fail(409, "Movimento bloqueado: o checklist possui não conformidade de severidade alta.");
    }

    private JsonObject route(JsonObject trip) {
        if (!"EXE".equals(s(trip, "situacao"))) throw new Fail(409, "A viagem não está em execução.");
        return need(find(arr("rotas"), "idViagem", i(trip, "idviagem")), "Nenhuma rota de entregas vinculada à viagem.");
    }

    /** Highest km of the vehicle's entries of that fuel on or before the date; 0 when there is none. */
    private int lastKm(Integer vehicle, Integer fuel, LocalDate date) {
        return list("abastecimentos").stream().filter(a -> Objects.equals(vehicle, i(a, "idVeiculo")) && Objects.equals(fuel, i(a, "idCombustivel"))
                && (date == null || !day(s(a, "data")).isAfter(date))).mapToInt(a -> i(a, "km")).max().orElse(0);
    }

    private static JsonObject check(boolean ok, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("ok", ok);
        if (!ok) o.addProperty("mensagem", message);
        return o;
    }

    private JsonObject summary(JsonObject os) {
        JsonObject v = find(arr("veiculos"), "idVeiculo", i(os, "idVeiculo")), o = new JsonObject();
        List<JsonObject> items = objs(os.getAsJsonArray("itens"));
        int done = (int) items.stream().filter(it -> "FI".equals(s(it, "status"))).count();
        copy(o, os, "idOs");
        o.addProperty("numeroOs", String.format("%06d", i(os, "codOs")));
        copy(o, os, "idVeiculo");
        o.addProperty("codFrota", s(v, "codFrota"));
        o.addProperty("veiculo", s(v, "descricao"));
        o.addProperty("placa", s(v, "placa"));
        copy(o, os, "tipoOs", "tipoOS");
        copyEach(o, os, "situacao", "dataAbertura", "horaAbertura", "kmChamado");
        copy(o, os, "tipoIe", "tipoIE");
        o.addProperty("quantidadeServicos", items.size());
        o.addProperty("quantidadeConcluidos", done);
        o.addProperty("quantidadePendentes", items.size() - done);
        return o;
    }

    /** Open orders of the vehicle holding the service, and its last execution in a closed order. */
    private JsonObject serviceStatus(Integer vehicle, int service, Integer currentOs, LocalDate ref) {
        JsonObject st = new JsonObject(), last = null, lastItem = null;
        LocalDate lastDate = null;
        st.addProperty("idOsServico", service);
        for (JsonObject os : list("ordensServico")) {
            JsonObject item = find(os.getAsJsonArray("itens"), "idServico", service);
            if (item == null || !Objects.equals(vehicle, i(os, "idVeiculo")) || Objects.equals(currentOs, i(os, "idOs"))) continue;
            if (Arrays.asList("AB", "EXE").contains(s(os, "situacao"))) {
                st.addProperty("emOsAberta", true);
                st.addProperty("idOsAberta", i(os, "idOs"));
                st.addProperty("codOsAberta", i(os, "codOs"));
                st.addProperty("dataOsAberta", s(os, "dataAbertura"));
                st.addProperty("kmOsAberta", i(os, "kmChamado"));
            } else if ("FE".equals(s(os, "situacao"))) {
                LocalDate d = day(s(os, "dataFechamento", "dataAbertura"));
                if (!d.isAfter(ref) && (lastDate == null || d.isAfter(lastDate))) { last = os; lastItem = item; lastDate = d; }
            }
        }
        if (last != null) {
            int warranty = i(lastItem, "garantiaDias") == null ? 0 : i(lastItem, "garantiaDias");
            LocalDate until = lastDate.plusDays(warranty);
            long left = ChronoUnit.DAYS.between(ref, until);
            JsonObject shop = "E".equals(s(last, "tipoIE")) ? find(arr("fornecedores"), "idForn", i(last, "idForn")) : null;
            st.addProperty("codOsUltimaExecucao", i(last, "codOs"));
            st.addProperty("kmUltimaExecucao", i(last, "kmChamado"));
            st.addProperty("dataUltimaExecucao", lastDate.toString());
            st.addProperty("garantiaDias", warranty);
            st.addProperty("dataVencimentoGarantia", until.toString());
            st.addProperty("emGarantia", warranty > 0 && left >= 0);
            st.addProperty("diasRestantesGarantia", Math.max(0, left));
            st.addProperty("oficinaOrigem", shop == null ? "Oficina interna" : label(shop));
        }
        return st;
    }

    private boolean saveOrder(JsonObject b) {
        JsonObject v = vehicle(i(b, "idVeiculo"));
        Integer id = i(b, "idOs"), km = i(b, "kmChamado"), supplierId = i(b, "idForn");
        JsonObject os = id == null || id <= 0 ? null : order(id);
        LocalDate date = day(s(b, "dataAbertura"));
        if (os != null && !"AB".equals(s(os, "situacao"))) throw new Fail(409, "Somente uma O.S. em aberto pode ser alterada.");
        if (os != null && !Objects.equals(i(os, "idVeiculo"), i(v, "idVeiculo"))) throw new Fail(409, "Esta O.S. pertence a outro veículo.");
        if (date == null || km == null || km < 0) throw new Fail(400, "Informe a data de abertura e o KM.");
        if (b.getAsJsonArray("itens") == null || b.getAsJsonArray("itens").size() == 0) throw new Fail(400, "Selecione ao menos um serviço.");
        JsonObject supplier = find(arr("fornecedores"), "idForn", supplierId);
        if (supplierId != null && (supplier == null || !supplier.get("usaOs").getAsBoolean())) throw new Fail(400, "Fornecedor não habilitado para O.S.");
        JsonArray items = new JsonArray();
        for (JsonObject it : objs(b.getAsJsonArray("itens"))) {
            JsonObject service = need(find(arr("servicosOs"), "idOsServico", i(it, "idServico")), "Serviço não encontrado.");
            JsonObject st = serviceStatus(i(v, "idVeiculo"), i(it, "idServico"), id, date);
            if (st.has("emOsAberta"))
                throw new Fail(409, "O serviço " + s(service, "descricao") + " já está na O.S. " + String.format("%06d", i(st, "codOsAberta")) + " em aberto.");
            if (st.has("emGarantia") && st.get("emGarantia").getAsBoolean() && !it.get("confirmarReexecucaoGarantia").getAsBoolean())
                throw new Fail(409, "O serviço " + s(service, "descricao") + " está em garantia até " + day(s(st, "dataVencimentoGarantia")).format(DMY) + ". Confirme a reexecução.");
            JsonObject old = os == null ? null : find(os.getAsJsonArray("itens"), "idServico", i(it, "idServico")), n = it.deepCopy();
            n.addProperty("idOsItem", old == null ? seq++ : i(old, "idOsItem"));
            n.addProperty("status", old == null ? "PE" : s(old, "status"));
            if (s(n, "descricaoServico") == null) n.addProperty("descricaoServico", s(service, "descricao"));
            items.add(n);
        }
        if (os == null) {
            os = new JsonObject();
            os.addProperty("idOs", seq++);
            os.addProperty("codOs", nextCode("ordensServico", "codOs"));
            os.addProperty("situacao", "AB");
            os.add("fotos", new JsonArray());
            arr("ordensServico").add(os);
        }
        // An edited order is stored as sent: a field that the request leaves out is cleared.
        for (String key : new String[]{"idEmpresa", "idFilial", "idVeiculo", "idForn", "idFunc", "tipoOS", "tipoIE", "horaAbertura", "kmChamado", "osSimplificada", "observacao", "opCad"}) {
            os.remove(key);
            copy(os, b, key);
        }
        os.addProperty("dataAbertura", date.toString());
        os.add("itens", items);
        if (s(b, "anexoBase64") != null) addOrderPhoto(os, s(b, "anexoNome"), s(b, "anexoBase64"));
        return true;
    }

    private JsonObject addOrderPhoto(JsonObject os, String name, String base64) {
        byte[] content = bytes(base64);
        String base = name.trim().replaceAll("[/\\\\]", "_"), unique = base;
        for (int n = 2; find(os.getAsJsonArray("fotos"), "nomeArquivo", unique) != null; n++) unique = n + "_" + base;
        JsonObject f = new JsonObject();
        f.addProperty("nomeArquivo", unique);
        f.addProperty("dataCadastro", now());
        f.addProperty("tamanhoBytes", content.length);
        os.getAsJsonArray("fotos").add(f);
        files().addProperty("os/" + i(os, "idOs") + "/" + unique, base64);
        return f;
    }

    private static String label(JsonObject supplier) {
        String fantasy = s(supplier, "fantasia");
        return fantasy == null || fantasy.trim().isEmpty() ? s(supplier, "nome") : fantasy;
    }

    private int nextCode(String key, String field) {
        return list(key).stream().mapToInt(o -> i(o, field) == null ? 0 : i(o, field)).max().orElse(0) + 1;
    }

    // ---- JSON and date helpers ----

    private JsonArray arr(String key) {
        if (!data.has(key)) data.add(key, new JsonArray());
        return data.getAsJsonArray(key);
    }

    private JsonObject obj(String key) {
        if (!data.has(key)) data.add(key, new JsonObject());
        return data.getAsJsonObject(key);
    }

    private JsonObject files() { return obj("arquivos"); }
    private List<JsonObject> list(String key) { return objs(arr(key)); }

    private static List<JsonObject> objs(JsonArray array) {
        List<JsonObject> out = new ArrayList<>();
        if (array != null) for (JsonElement e : array) out.add(e.getAsJsonObject());
        return out;
    }

    private static JsonObject find(JsonArray array, String key, Object value) {
        if (value == null) return null;
        for (JsonObject o : objs(array)) if (String.valueOf(value).equals(s(o, key))) return o;
        return null;
    }

    private static JsonObject need(JsonObject value, String message) {
        if (value == null) throw new Fail(404, message);
        return value;
    }

    /** First present value among the keys, as text. */
    private static String s(JsonObject o, String... keys) {
        for (String k : keys) {
            JsonElement e = o == null ? null : o.get(k);
            if (e != null && !e.isJsonNull()) return e.getAsString();
        }
        return null;
    }

    private static Integer i(JsonObject o, String... keys) {
        String v = s(o, keys);
        return v == null || v.isEmpty() ? null : Double.valueOf(v).intValue();
    }

    private static Double d(JsonObject o, String key) {
        String v = s(o, key);
        return v == null || v.isEmpty() ? null : Double.valueOf(v);
    }

    /** Copies the first present value among the source keys into the target under keys[0]. */
    private static void copy(JsonObject to, JsonObject from, String... keys) {
        for (String k : keys) {
            JsonElement e = from.get(k);
            if (e != null && !e.isJsonNull()) { to.add(keys[0], e.deepCopy()); return; }
        }
    }

    private static void copyEach(JsonObject to, JsonObject from, String... keys) {
        for (String key : keys) copy(to, from, key);
    }

    private static List<String> codes(String list) {
        return Arrays.asList(list.toUpperCase(Locale.ROOT).split("\\s*,\\s*"));
    }

    private static String plain(String text) {
        return text == null ? "" : Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
    }

    private static byte[] bytes(String base64) {
        try {
            byte[] out = Base64.getDecoder().decode(base64);
            if (out.length > 0) return out;
        } catch (RuntimeException ignored) { }
        throw new Fail(400, "Arquivo inválido ou vazio.");
    }

    /** Accepts yyyy-MM-dd (optionally followed by a time) and dd/MM/yyyy. */
    private static LocalDate day(String value) {
        if (value == null || value.trim().isEmpty()) return null;
        try {
            return value.matches("\\d{2}/\\d{2}/\\d{4}.*") ? LocalDate.parse(value.substring(0, 10), DMY) : LocalDate.parse(value.substring(0, Math.min(10, value.length())));
        } catch (DateTimeParseException e) {
            throw new Fail(400, "Data inválida: " + value);
        }
    }

    private static String now() { return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")); }

    // ---- HTTP plumbing ----

    private void on(String method, String path, Handler handler) {
        routes.add(new Route(method, Pattern.compile(path.replaceAll("\\{\\w+\\}", "([^/]+)")), handler));
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            Req r = new Req(ex);
            String path = ex.getRequestURI().getRawPath().replaceFirst("^/+", "");
            if (path.equals(failPath)) {
                failPath = null;
                throw new Fail(failStatus, "Falha no servidor.");
            }
            if (!path.startsWith("api/mobile/auth/")) {
                JsonObject user = authenticate(ex.getRequestHeaders().getFirst("Authorization"));
                if (user == null) throw new Fail(401, "Usuário do token não encontrado.");
                if (r.q("idEmpresa") != null && !r.q("idEmpresa").equals(s(user, "idEmpresa"))) throw new Fail(403, "Empresa não autorizada para o usuário.");
            }
            Object result = null;
            boolean found = false;
            for (Route route : routes) {
                Matcher m = route.pattern.matcher(path);
                if (!route.method.equals(ex.getRequestMethod()) || !m.matches()) continue;
                for (int g = 1; g <= m.groupCount(); g++) r.params.add(decode(m.group(g)));
                result = route.handler.run(r);
                found = true;
                break;
            }
            if (!found) throw new Fail(404, "Recurso não encontrado: " + ex.getRequestMethod() + " /" + path);
            if (result instanceof Raw) {
                out = ((Raw) result).bytes;
                type = ((Raw) result).mime;
            } else {
                out = wrap(true, r.message, result);
            }
        } catch (Fail f) {
            status = f.status;
            out = wrap(false, f.getMessage(), null);
        } catch (Exception e) {
            status = 400;
            out = wrap(false, "Requisição inválida: " + e, null);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static byte[] wrap(boolean ok, String message, Object dados) {
        JsonObject w = new JsonObject();
        w.addProperty("sucesso", ok);
        if (message != null) w.addProperty("mensagem", message);
        if (dados != null) w.add("dados", GSON.toJsonTree(dados));
        return w.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String decode(String value) {
        return URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private interface Handler {
        Object run(Req r) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, Pattern pattern, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.handler = handler;
        }
    }

    private static final class Raw {
        final byte[] bytes;
        final String mime;

        Raw(byte[] bytes, String mime) {
            this.bytes = bytes;
            this.mime = mime;
        }
    }

    private static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static final class Req {
        final List<String> params = new ArrayList<>();
        final Map<String, String> query = new HashMap<>();
        final byte[] body;
        String message;

        Req(HttpExchange ex) throws IOException {
            body = ex.getRequestBody().readAllBytes();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }

        int p(int n) { return Integer.parseInt(params.get(n)); }
        String ps(int n) { return params.get(n); }
        String q(String key) { return query.get(key); }

        Integer qi(String key) {
            String v = query.get(key);
            return v == null || v.isEmpty() ? null : Integer.valueOf(v);
        }

        JsonObject body() {
            JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            if (!e.isJsonObject()) throw new Fail(400, "Corpo da requisição inválido.");
            return e.getAsJsonObject();
        }
    }
}
