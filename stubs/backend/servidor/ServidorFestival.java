package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small working replacement for the festival's backend, which can't be had here. It serves on this
 * machine the addresses that res/values/strings.xml builds on service_base, and computes every
 * answer from a data file (stubs/backend/festival.json: the event, its days, stages, performances
 * and artists, and the date and time taken as now). The images it serves are the placeholders of
 * stubs/backend/img; the ad page is a plain page of its own.
 */
public class ServidorFestival implements HttpHandler {
	public static final int PORTA = 18765;
	public static final File DADOS = new File("stubs/backend/festival.json");
	private static final int PAGINA = 4;
	private static final File IMAGENS = new File("stubs/backend/img");

	private static ServidorFestival instancia;

	private final String base = "http://127.0.0.1:" + PORTA + "/";
	private HttpServer server;
	private JSONObject dados;
	/** The users, by android_id, as salvar_usuario stores them. */
	private final Map<String, JSONObject> usuarios = new HashMap<String, JSONObject>();
	/** The votes stored by performance id, one per android_id. */
	private final Map<String, Map<String, Integer>> votos = new HashMap<String, Map<String, Integer>>();

	/** Starts the server, once, and has it answer from the given data file. */
	public static synchronized void inicia(File arquivo) throws IOException, JSONException {
		if (instancia == null) {
			instancia = new ServidorFestival();
			instancia.server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORTA), 0);
			instancia.server.createContext("/", instancia);
			instancia.server.start();
		}
		instancia.carrega(arquivo);
	}

	/** Stops the server, so that the app finds its backend down. */
	public static synchronized void para() {
		if (instancia != null) {
			instancia.server.stop(0);
			instancia = null;
		}
	}

	public synchronized void carrega(File arquivo) throws IOException, JSONException {
		String texto = new String(Files.readAllBytes(arquivo.toPath()), "UTF-8");
		dados = new JSONObject(texto.replace("{base}", base));
	}

	@Override
	public void handle(HttpExchange troca) throws IOException {
		String[] partes = troca.getRequestURI().getPath().substring(1).split("/");
		int status = 200;
		String tipo = "application/json";
		byte[] corpo;
		try {
			Object resposta = responde(partes, troca);
			if (resposta instanceof File) {
				tipo = "image/png";
				corpo = Files.readAllBytes(((File) resposta).toPath());
			} else if (resposta instanceof String) {
				tipo = "text/html";
				corpo = ((String) resposta).getBytes("UTF-8");
			} else {
				corpo = resposta.toString().getBytes("UTF-8");
			}
		} catch (Exception e) {
			status = 404;
			corpo = JSONObject.quote("erro: " + e.getMessage()).getBytes("UTF-8");
		}
		troca.getResponseHeaders().set("Content-Type", tipo + "; charset=utf-8");
		troca.sendResponseHeaders(status, corpo.length);
		OutputStream out = troca.getResponseBody();
		out.write(corpo);
		out.close();
	}

	private synchronized Object responde(String[] partes, HttpExchange troca) throws Exception {
		String rota = partes[0];
		if (rota.equals("evento_ativo")) {
			return eventoAtivo();
		} else if (rota.equals("programacao")) {
			return programacao();
		} else if (rota.equals("detalheprogramacao")) {
			return diaJson(dia(Integer.parseInt(partes[1])));
		} else if (rota.equals("discografia")) {
			return new JSONObject().put("discografia", dadosArtista(Integer.parseInt(partes[1])).getJSONArray("discografia"));
		} else if (rota.equals("aovivo")) {
			Object[] item = partes.length > 2 ? apresentacao(Integer.parseInt(partes[2])) : apresentacaoAoVivo();
			if (item == null) {
				throw new JSONException("Nada ao vivo");
			}
			return aoVivo(item, partes[1]);
		} else if (rota.equals("votar")) {
			JSONObject form = formulario(troca);
			String apresentacao = form.getString("apresentacao");
			if (!votos.containsKey(apresentacao)) {
				votos.put(apresentacao, new HashMap<String, Integer>());
			}
			votos.get(apresentacao).put(form.getString("android_id"), form.getInt("voto"));
			return new JSONObject().put("votos_galera", votosGalera(apresentacao));
		} else if (rota.equals("proximo_show")) {
			return proximoShow();
		} else if (rota.equals("transmissao")) {
			return "<html><body style=\"background:#000;color:#fff\"><h2>Transmissão ao vivo</h2><p>"
					+ dados.getJSONObject("evento").getString("transmissao_id") + "</p></body></html>";
		} else if (rota.equals("feed")) {
			return feed(partes, troca);
		} else if (rota.equals("salvar_post_fb")) {
			JSONObject form = formulario(troca);
			JSONArray mensagens = dados.getJSONArray("mensagens");
			Object[] vivo = apresentacaoAoVivo();
			mensagens.put(new JSONObject()
					.put("id", mensagens.length() + 1)
					.put("artista_id", vivo != null ? ((JSONObject) vivo[2]).getInt("artista_id") : 0)
					.put("usuario", form.optString("usuario"))
					.put("usuario_id", form.optString("usuario_id"))
					.put("rede_social_id", 1)
					.put("avatar_url", form.optString("avatar_url"))
					.put("imagem_url", "")
					.put("mensagem", form.getString("mensagem"))
					.put("data", dados.getString("agora")));
			return new JSONObject().put("ok", true);
		} else if (rota.equals("salvar_usuario")) {
			JSONObject form = formulario(troca);
			usuarios.put(form.optString("android_id"), form);
			return new JSONObject().put("ok", true);
		} else if (rota.equals("publicidade")) {
			return new JSONObject().put("url_android", base + "publicidade.html");
		} else if (rota.equals("publicidade.html")) {
			return "<html><body style=\"background:#f5c400;margin:0\"><h3 style=\"text-align:center\">Publicidade</h3></body></html>";
		} else if (rota.equals("img") && new File(IMAGENS, partes[1]).isFile()) {
			return new File(IMAGENS, partes[1]);
		}
		throw new JSONException("Endereço desconhecido: " + rota);
	}

	// ---- respostas ----

	private JSONObject eventoAtivo() throws JSONException {
		JSONObject evento = new JSONObject(dados.getJSONObject("evento").toString());
		Object[] aoVivo = apresentacaoAoVivo();
		evento.put("ao_vivo", aoVivo != null);
		evento.put("transmissao_ativa", aoVivo != null && evento.getBoolean("transmissao"));
		JSONObject dia = diaDeHoje();
		evento.put("dia", diaJson(dia));
		if (aoVivo != null) {
			JSONObject apresentacao = (JSONObject) aoVivo[2];
			evento.put("artista_ao_vivo", new JSONObject()
					.put("id", apresentacao.getInt("id"))
					.put("artista", artista(apresentacao.getInt("artista_id"))));
		}
		JSONObject resposta = new JSONObject().put("evento", evento);

		JSONArray proximos = new JSONArray();
		for (Object[] item : apresentacoes()) {
			if (inicio(item).compareTo(agora()) > 0) {
				JSONObject apresentacao = (JSONObject) item[2];
				String[] data = ((JSONObject) item[0]).getString("data_dia").split("-");
				proximos.put(new JSONObject()
						.put("nome", artista(apresentacao.getInt("artista_id")).getString("nome"))
						.put("data_proximo", String.format("%s/%s às %s", data[2], data[1], apresentacao.getString("inicio"))));
			}
		}
		if (proximos.length() > 0) {
			resposta.put("proximo", new JSONObject().put("artistas", proximos));
		}
		return resposta;
	}

	private JSONObject programacao() throws JSONException {
		JSONArray dias = new JSONArray();
		JSONArray origem = dados.getJSONArray("dias");
		String hoje = dados.getString("hoje");
		int primeiroAtivo = -1;
		for (int i = 0; i < origem.length(); i++) {
			JSONObject dia = origem.getJSONObject(i);
			String data = dia.getString("data_dia");
			boolean finalizado = data.compareTo(hoje) < 0;
			if (!finalizado && primeiroAtivo < 0) {
				primeiroAtivo = i;
			}
			dias.put(new JSONObject()
					.put("id", dia.getInt("id"))
					.put("titulo", dia.getString("titulo"))
					.put("chapeu", dia.getString("chapeu"))
					.put("imagem", dia.getString("imagem"))
					.put("banner", dia.getString("banner"))
					.put("background_dia", dia.getString("background_dia"))
					.put("data", data)
					.put("inicio", dia.getString("hora_dia"))
					.put("dia_semana", dia.getString("dia_semana"))
					.put("hoje", data.equals(hoje))
					.put("finalizado", finalizado));
		}
		return new JSONObject().put("dias", dias).put("primeiro_ativo", Math.max(primeiroAtivo, 0));
	}

	private JSONObject aoVivo(Object[] item, String androidId) throws JSONException {
		JSONObject palco = (JSONObject) item[1];
		JSONObject apresentacao = (JSONObject) item[2];
		JSONObject artista = artista(apresentacao.getInt("artista_id"));
		String id = String.valueOf(apresentacao.getInt("id"));
		StringBuilder tags = new StringBuilder();
		for (int i = 0; i < artista.getJSONArray("tags").length(); i++) {
			tags.append(i > 0 ? " " : "").append(artista.getJSONArray("tags").getString(i));
		}
		JSONObject vivo = new JSONObject()
				.put("id", apresentacao.getInt("id"))
				.put("artista_id", artista.getInt("artista_id"))
				.put("nome", artista.getString("nome"))
				.put("header", apresentacao.getString("header"))
				.put("palco_id", palco.getString("nome"))
				.put("finalizada", fim(item).compareTo(agora()) <= 0)
				.put("tags", tags.toString())
				.put("letras", apresentacao.getJSONArray("letras"))
				.put("artista", artista);
		if (artista.optString("bio_reduzida").length() > 0) {
			vivo.put("artista_url", base + "artista/" + artista.getInt("artista_id"));
		}
		Map<String, Integer> votosDela = votos.get(id);
		return new JSONObject()
				.put("vivo", vivo)
				.put("voto_usuario", votosDela != null && votosDela.containsKey(androidId) ? votosDela.get(androidId) : 50)
				.put("votos_galera", votosGalera(id))
				.put("fotos", apresentacao.optJSONArray("fotos") != null ? apresentacao.getJSONArray("fotos") : new JSONArray())
				.put("videos", apresentacao.optJSONArray("videos") != null ? apresentacao.getJSONArray("videos") : new JSONArray());
	}

	/**
	 * A page of the feed of a filter (todos, amigos: the friends' ids posted, multishow: the official
	 * account) for the artist in the address, newest first. With "desde" it answers the newest page
	 * when something newer exists and no messages otherwise; with "antes" alone, the page before it.
	 * Each "proximo" also carries the "antes" of the list shown, so that paging goes on after it.
	 */
	private JSONObject feed(String[] partes, HttpExchange troca) throws Exception {
		String filtro = partes[1];
		int artistaId = Integer.parseInt(partes[2]);
		String caminho = "feed/" + filtro + "/" + artistaId + "/" + partes[3];
		Set<String> amigos = new HashSet<String>();
		Object ids = "POST".equals(troca.getRequestMethod()) ? formulario(troca).opt("amigos_twitter") : null;
		for (int i = 0; ids instanceof JSONArray && i < ((JSONArray) ids).length(); i++) {
			amigos.add(((JSONArray) ids).getString(i));
		}
		if (ids instanceof String) {
			amigos.add((String) ids);
		}

		List<JSONObject> lista = new ArrayList<JSONObject>();
		JSONArray mensagens = dados.getJSONArray("mensagens");
		for (int i = mensagens.length() - 1; i >= 0; i--) {
			JSONObject msg = mensagens.getJSONObject(i);
			String usuario = msg.getString("usuario_id");
			boolean doFiltro = filtro.equals("todos")
					|| (filtro.equals("amigos") && amigos.contains(usuario))
					|| (filtro.equals("multishow") && usuario.equals("multishow"));
			if (msg.getInt("artista_id") == artistaId && doFiltro) {
				lista.add(msg);
			}
		}

		JSONObject consulta = pares(troca.getRequestURI().getQuery());
		int inicio = 0;
		if (consulta.has("antes") && !consulta.has("desde")) {
			while (inicio < lista.size() && lista.get(inicio).getInt("id") >= consulta.getInt("antes")) {
				inicio++;
			}
		}
		int fim = Math.min(lista.size(), inicio + PAGINA);
		// The id that the list the app shows ends before, 0 when it holds the last page.
		int antes = fim > inicio && fim < lista.size() ? lista.get(fim - 1).getInt("id") : 0;
		if (consulta.has("desde")
				&& (lista.isEmpty() || lista.get(0).getInt("id") <= consulta.getInt("desde"))) {
			// Nothing newer: the app keeps its list, whose end the "proximo" it sent carries.
			fim = inicio;
			antes = consulta.optInt("antes");
		}

		JSONArray msgs = new JSONArray();
		for (int i = inicio; i < fim; i++) {
			msgs.put(new JSONObject(lista.get(i).toString()).put("data_tratada", lista.get(i).getString("data")));
			if (i == 1 && inicio == 0) {
				msgs.put(new JSONObject().put("publicidade", 1).put("url_android", base + "publicidade.html"));
			}
		}
		JSONObject resposta = new JSONObject()
				.put("msgs", msgs)
				.put("proximo", caminho + "?desde=" + (lista.isEmpty() ? 0 : lista.get(0).getInt("id"))
						+ (antes > 0 ? "&antes=" + antes : ""));
		if (antes > 0) {
			resposta.put("anterior", caminho + "?antes=" + antes);
		}
		JSONArray trivias = dadosArtista(artistaId).getJSONArray("trivias");
		if (trivias.length() > 0) {
			resposta.put("trivia", new JSONObject().put("trivia", trivias.getString(0)).put("trivia_id", artistaId * 100));
		}
		if (apresentacaoAoVivo() != null) {
			resposta.put("evento", eventoAtivo().getJSONObject("evento"));
		}
		return resposta;
	}

	/** The mean of the votes stored for a performance, 50 while it has none. */
	private int votosGalera(String apresentacao) {
		Map<String, Integer> votosDela = votos.get(apresentacao);
		if (votosDela == null || votosDela.isEmpty()) {
			return 50;
		}
		int soma = 0;
		for (int voto : votosDela.values()) {
			soma += voto;
		}
		return soma / votosDela.size();
	}

	/** The live performances, then those still to come, in time order. */
	private JSONObject proximoShow() throws JSONException {
		JSONArray artistas = new JSONArray();
		for (boolean vivas : new boolean[] {true, false}) {
			for (Object[] item : apresentacoes()) {
				if (vivas ? aoVivo(item) : inicio(item).compareTo(agora()) > 0) {
					JSONObject apresentacao = (JSONObject) item[2];
					JSONObject artista = artista(apresentacao.getInt("artista_id"));
					JSONObject entrada = new JSONObject()
							.put("artista_id", artista.getInt("artista_id"))
							.put("nome", artista.getString("nome"))
							.put("thumb", artista.getString("avatar"))
							.put("palco", ((JSONObject) item[1]).getString("nome"))
							.put("ao_vivo", vivas);
					if (vivas) {
						entrada.put("apresentacao_id", apresentacao.getInt("id"));
					}
					artistas.put(entrada);
				}
			}
		}
		return new JSONObject().put("artistas", artistas);
	}

	private static JSONObject formulario(HttpExchange troca) throws IOException, JSONException {
		return pares(new String(troca.getRequestBody().readAllBytes(), "UTF-8"));
	}

	/** The pairs of a form or a query; a key that repeats holds an array. */
	private static JSONObject pares(String texto) throws IOException, JSONException {
		JSONObject form = new JSONObject();
		for (String par : (texto == null ? "" : texto).split("&")) {
			String[] chaveValor = par.split("=", 2);
			if (chaveValor.length == 2) {
				form.accumulate(URLDecoder.decode(chaveValor[0], "UTF-8"), URLDecoder.decode(chaveValor[1], "UTF-8"));
			}
		}
		return form;
	}

	// ---- modelos, nas chaves que o app lê ----

	private JSONObject diaJson(JSONObject dia) throws JSONException {
		JSONArray palcos = new JSONArray();
		JSONArray origem = dia.getJSONArray("palcos");
		for (int i = 0; i < origem.length(); i++) {
			JSONObject palco = origem.getJSONObject(i);
			JSONArray apresentacoes = new JSONArray();
			JSONArray lista = palco.getJSONArray("apresentacoes");
			for (int j = 0; j < lista.length(); j++) {
				JSONObject apresentacao = lista.getJSONObject(j);
				Object[] item = {dia, palco, apresentacao};
				apresentacoes.put(new JSONObject()
						.put("id", apresentacao.getInt("id"))
						.put("index", j)
						.put("artista", artista(apresentacao.getInt("artista_id")))
						.put("eh_ao_vivo", aoVivo(item))
						.put("hora_apresentacao", apresentacao.getString("inicio"))
						.put("finalizada", fim(item).compareTo(agora()) <= 0));
			}
			palcos.put(new JSONObject()
					.put("id", palco.getInt("id"))
					.put("nome", palco.getString("nome"))
					.put("principal", palco.getBoolean("principal"))
					.put("apresentacoes", apresentacoes));
		}
		return new JSONObject()
				.put("id", dia.getInt("id"))
				.put("destaque", new JSONObject()
						.put("imagem", dia.getString("imagem"))
						.put("chapeu", dia.getString("chapeu"))
						.put("titulo", dia.getString("titulo")))
				.put("dia_semana", dia.getString("dia_semana"))
				.put("descricao", dia.getString("descricao"))
				.put("imagem_topo", dia.getString("imagem_topo"))
				.put("hora_dia", dia.getString("hora_dia"))
				.put("data_dia", dia.getString("data_dia"))
				.put("palcos", palcos);
	}

	private JSONObject artista(int id) throws JSONException {
		JSONObject artista = new JSONObject(dadosArtista(id).toString());
		artista.put("quantos_discos", artista.getJSONArray("discografia").length());
		artista.remove("discografia");
		return artista;
	}

	private JSONObject dadosArtista(int id) throws JSONException {
		return procura(dados.getJSONArray("artistas"), "artista_id", id);
	}

	private JSONObject dia(int id) throws JSONException {
		return procura(dados.getJSONArray("dias"), "id", id);
	}

	private static JSONObject procura(JSONArray lista, String chave, int id) throws JSONException {
		for (int i = 0; i < lista.length(); i++) {
			if (lista.getJSONObject(i).getInt(chave) == id) {
				return lista.getJSONObject(i);
			}
		}
		throw new JSONException("Sem " + chave + " " + id);
	}

	// ---- o que está ao vivo, contra a data e a hora que os dados dão como agora ----

	private String agora() throws JSONException {
		return dados.getString("hoje") + " " + dados.getString("agora");
	}

	private String inicio(Object[] item) throws JSONException {
		return ((JSONObject) item[0]).getString("data_dia") + " " + ((JSONObject) item[2]).getString("inicio");
	}

	private String fim(Object[] item) throws JSONException {
		return ((JSONObject) item[0]).getString("data_dia") + " " + ((JSONObject) item[2]).getString("fim");
	}

	private boolean aoVivo(Object[] item) throws JSONException {
		return inicio(item).compareTo(agora()) <= 0 && fim(item).compareTo(agora()) > 0;
	}

	/** Every performance as {dia, palco, apresentacao}, in time order. */
	private List<Object[]> apresentacoes() throws JSONException {
		List<Object[]> lista = new ArrayList<Object[]>();
		JSONArray dias = dados.getJSONArray("dias");
		for (int i = 0; i < dias.length(); i++) {
			JSONArray palcos = dias.getJSONObject(i).getJSONArray("palcos");
			for (int j = 0; j < palcos.length(); j++) {
				JSONArray apresentacoes = palcos.getJSONObject(j).getJSONArray("apresentacoes");
				for (int k = 0; k < apresentacoes.length(); k++) {
					lista.add(new Object[] {dias.getJSONObject(i), palcos.getJSONObject(j), apresentacoes.getJSONObject(k)});
				}
			}
		}
		final Map<Object[], String> inicios = new HashMap<Object[], String>();
		for (Object[] item : lista) {
			inicios.put(item, inicio(item));
		}
		Collections.sort(lista, new Comparator<Object[]>() {
			public int compare(Object[] a, Object[] b) {
				return inicios.get(a).compareTo(inicios.get(b));
			}
		});
		return lista;
	}

	private Object[] apresentacao(int id) throws JSONException {
		for (Object[] item : apresentacoes()) {
			if (((JSONObject) item[2]).getInt("id") == id) {
				return item;
			}
		}
		throw new JSONException("Sem apresentação " + id);
	}

	private Object[] apresentacaoAoVivo() throws JSONException {
		for (Object[] item : apresentacoes()) {
			if (aoVivo(item)) {
				return item;
			}
		}
		return null;
	}

	/** Today's day, or else the next one, or else the last. */
	private JSONObject diaDeHoje() throws JSONException {
		JSONArray dias = dados.getJSONArray("dias");
		for (int i = 0; i < dias.length(); i++) {
			if (dias.getJSONObject(i).getString("data_dia").compareTo(dados.getString("hoje")) >= 0) {
				return dias.getJSONObject(i);
			}
		}
		return dias.getJSONObject(dias.length() - 1);
	}
}
