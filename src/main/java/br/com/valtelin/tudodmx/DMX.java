/*
 * Holds the app's whole DMX state in static fields: a 513-slot level array indexed by channel, a
 * scene list, a fixture list and a library of fixture channel layouts. These are loaded from and
 * saved to Util config strings. construir loads everything at startup, and carregar and salvar
 * reload or persist the levels, the scenes and the selected indices. Level changes go out as
 * comma-separated UDP text built by montarEnviarUDP, and montarEnviarUDPTempo limits sends to one
 * per 100 ms. setXY and getXY find a fixture's pan and tilt channels through its library entry,
 * and setDMX and getDMX post named values to a web panel.
 */
package br.com.valtelin.tudodmx;

import android.util.Log;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import sistema.UDPClient;

public class DMX {
    /**
     * When false, udp drops every message, so levels still change in memory but nothing is sent.
     */
    static public boolean bEnviar = true;
    /**
     * Each entry has nome, canalInicial (one start channel, or several separated by commas) and
     * fixture, a string holding an index into bibliotecas.
     */
    static public ArrayList<HashMap<String,Object>> fixture;
    static public ArrayList<HashMap<String, Object>> cenas;
    /**
     * Each entry has nome and canaisFixture, a list of channel maps with a 1-based ch, nome, tipo
     * and optional pan, tilt, dimmer or vpt flags set to "1".
     */
    static public ArrayList<HashMap<String,Object>> bibliotecas;
    static public String canalSelecionado;
    /**
     * 513 slots let DMX channels 1 to 512 index the array directly; slot 0 is skipped by the
     * full-frame scan, and a null slot means the channel is unset.
     */
    static public Integer[] valordmx = new Integer[513];
    /**
     * updateMaster makes this the same array as valordmx, so the two are not separate copies.
     */
    static public Integer[] valordmxEnviar = new Integer[513];
    /**
     * Time in milliseconds of the last send let through by montarEnviarUDPTempo.
     */
    static public long tempoUDP = 0;
    static String filenameCenasDMX = "cenasDMX";
    static String filenameValorDMX = "valorDMX";
    static String filenameBibliotecaDMX = "bibliotecas";
    static String filenameFixtureDMX = "fixtures";
    static public int indexCenaSelecionada = -1;
    /**
     * The web panel's address; the setting tudodmx.painel (a system property) points it elsewhere.
     */
    static String urlPainel = "http://painel.example/app_2/controller/sistema/dmx.controller.php";

    /**
     * Needs Util.context set, since the first line reads its cache directory. Libraries load
     * before fixtures, whose fixture field indexes them, and scenes load before the selected scene
     * index.
     */
    static public void construir(){
        Log.e("DIR", Util.context.getCacheDir().toString());
        canalSelecionado = Util.getConfig("canalSelecionado");
        carregarBiblioteca();
        carregaFixtures();
        carregarCenas();
        carregarValorDMX();
        carregarIndexCenaSelecionada();
    }

    static public void carregarBiblioteca(){
        try{
            bibliotecas = new ArrayList<HashMap<String,Object>>();
            String strbibliotecas = Util.getConfig(filenameBibliotecaDMX);
            // A stored string shorter than 5 characters counts as nothing saved, and the built-in
            // libraries are used; a string of exactly 5 characters takes neither branch and leaves
            // the list empty.
            if(strbibliotecas.length() < 5){
                carregarBibliotecaDESATIVADO();
                return;
            }
            if(strbibliotecas.length() > 5){
                bibliotecas = (ArrayList) Util.stringToArrayList(strbibliotecas);
            }

        }catch(Exception e){
            // A stored string that fails to parse also falls back to the built-in libraries.
            carregarBibliotecaDESATIVADO();
            e.printStackTrace();
        }

    }

    /**
     * Built-in libraries are held at indices 0 to 3, and the default fixtures point at 0 and 1
     * through their fixture field.
     */
    static public void carregarBibliotecaDESATIVADO(){
        bibliotecas = new ArrayList<HashMap<String,Object>>();
        bibliotecas.add(new HashMap<String,Object>(){{
            put("nome","Parled");
            put("canaisFixture",new ArrayList<HashMap<String,Object>>(){{
                add(new HashMap<String,Object>(){{ put("ch","1"); put("nome","Dimmer"); put("tipo","slide"); put("dimmer","1"); }});
                add(new HashMap<String,Object>(){{ put("ch","2"); put("nome","Vermelho"); put("tipo","slide"); }});
                add(new HashMap<String,Object>(){{ put("ch","3"); put("nome","Verde"); put("tipo","slide"); }});
                add(new HashMap<String,Object>(){{ put("ch","4"); put("nome","Azul"); put("tipo","slide"); }});
                add(new HashMap<String,Object>(){{ put("ch","5"); put("nome","Branco"); put("tipo","slide"); }});
                add(new HashMap<String,Object>(){{ put("ch","6"); put("nome","Amarelo"); put("tipo","slide"); }});
                add(new HashMap<String,Object>(){{ put("ch","7"); put("nome","Strobo"); put("tipo","slide"); }});
                add(new HashMap<String,Object>(){{ put("ch","8"); put("nome","OP1"); put("tipo","slide"); }});
            }});
        }});
        // Pan is ch 1 and tilt ch 2 here, so getDeslocamento gives offsets 0 and 1.
        bibliotecas.add(new HashMap<String,Object>(){{
            put("nome","Moving Beam Star Light");
            put("canaisFixture",new ArrayList<HashMap<String,Object>>(){{
                add(new HashMap<String,Object>(){{ put("ch","1");put("nome","Pan");put("tipo","slide");put("pan","1"); }});
                add(new HashMap<String,Object>(){{ put("ch","2");put("nome","Tilt"); put("tipo","slide");put("tilt","1"); }});
                add(new HashMap<String,Object>(){{ put("ch","3");put("nome","Pan F");put("tipo","slide"); }});
                add(new HashMap<String,Object>(){{ put("ch","4");put("nome","Tilt F");put("tipo","slide"); }});
                add(new HashMap<String,Object>(){{ put("ch","5");put("nome","V.P/T");put("tipo","slide"); put("vpt","1"); }});
                add(new HashMap<String,Object>(){{ put("ch","6");put("nome","Frost");put("tipo","slide"); }});
                add(new HashMap<String,Object>(){{ put("ch","7");put("nome","Strobo");put("tipo","slide"); }});
                add(new HashMap<String,Object>(){{ put("ch","8");put("nome","Dimmer");put("tipo","slide"); put("dimmer","1"); }});
                add(new HashMap<String,Object>(){{ put("ch","9");put("nome","Cor");put("tipo","slide"); }});
                add(new HashMap<String,Object>(){{ put("ch","10");put("nome","V.Cor");put("tipo","slide"); }});
                add(new HashMap<String,Object>(){{ put("ch","11");put("nome","Prisma");put("tipo","slide"); }});
                add(new HashMap<String,Object>(){{ put("ch","12");put("nome","Mexer");put("tipo","slide"); }});
                add(new HashMap<String,Object>(){{ put("ch","13");put("nome","Foco");put("tipo","slide"); }});
                add(new HashMap<String,Object>(){{ put("ch","14");put("nome","*Prisma");put("tipo","slide"); }});
                add(new HashMap<String,Object>(){{ put("ch","15");put("nome","R.Prisma");put("tipo","slide"); }});
                add(new HashMap<String,Object>(){{ put("ch","16");put("nome","Reset");put("tipo","slide"); }});
            }});
        }});
        // Same layout as index 1, except that the dimmer sits on ch 7 and ch 16 has no name, which
        // pushes Reset to ch 17.
        bibliotecas.add(new HashMap<String,Object>(){{
            put("nome","Moving Head Sharpy Version DC06");
            put("canaisFixture",new ArrayList<HashMap<String,Object>>(){{
                add(new HashMap<String,Object>(){{ put("ch","1");put("nome","Pan");put("tipo","slide");put("pan","1"); }});
                add(new HashMap<String,Object>(){{ put("ch","2");put("nome","Tilt"); put("tipo","slide");put("tilt","1"); }});
                add(new HashMap<String,Object>(){{ put("ch","3");put("nome","Pan F");put("tipo","slide"); }});
                add(new HashMap<String,Object>(){{ put("ch","4");put("nome","Tilt F");put("tipo","slide"); }});
                add(new HashMap<String,Object>(){{ put("ch","5");put("nome","V.P/T");put("tipo","slide"); put("vpt","1"); }});
                add(new HashMap<String,Object>(){{ put("ch","6");put("nome","Frost");put("tipo","slide"); }});
                add(new HashMap<String,Object>(){{ put("ch","7");put("nome","Dimmer");put("tipo","slide"); put("dimmer","1"); }});
                add(new HashMap<String,Object>(){{ put("ch","8");put("nome","Strobo");put("tipo","slide"); }});
                add(new HashMap<String,Object>(){{ put("ch","9");put("nome","Cor");put("tipo","slide"); }});
                add(new HashMap<String,Object>(){{ put("ch","10");put("nome","V.Cor");put("tipo","slide"); }});
                add(new HashMap<String,Object>(){{ put("ch","11");put("nome","Prisma");put("tipo","slide"); }});
                add(new HashMap<String,Object>(){{ put("ch","12");put("nome","Mexer");put("tipo","slide"); }});
                add(new HashMap<String,Object>(){{ put("ch","13");put("nome","Foco");put("tipo","slide"); }});
                add(new HashMap<String,Object>(){{ put("ch","14");put("nome","*Prisma");put("tipo","slide"); }});
                add(new HashMap<String,Object>(){{ put("ch","15");put("nome","R.Prisma");put("tipo","slide"); }});
                add(new HashMap<String,Object>(){{ put("ch","16");put("nome","");put("tipo","slide"); }});
                add(new HashMap<String,Object>(){{ put("ch","17");put("nome","Reset");put("tipo","slide"); }});
            }});
        }});



        bibliotecas.add(new HashMap<String,Object>(){{
            put("nome","Fumaça");
            put("canaisFixture",new ArrayList<HashMap<String,Object>>(){{
                add(new HashMap<String,Object>(){{ put("ch","1");put("nome","Fumaça");put("tipo","slide"); }});
                add(new HashMap<String,Object>(){{ put("ch","2");put("nome","Cor1"); put("tipo","slide"); }});
                add(new HashMap<String,Object>(){{ put("ch","3");put("nome","Cor2");put("tipo","slide"); }});
                add(new HashMap<String,Object>(){{ put("ch","4");put("nome","Cor3");put("tipo","slide"); }});
                add(new HashMap<String,Object>(){{ put("ch","5");put("nome","Cor4");put("tipo","slide"); }});
                add(new HashMap<String,Object>(){{ put("ch","6");put("nome","Cor5");put("tipo","slide"); }});
                add(new HashMap<String,Object>(){{ put("ch","7");put("nome","Cor6");put("tipo","slide"); }});
                add(new HashMap<String,Object>(){{ put("ch","8");put("nome","Cor7");put("tipo","slide");  }});
            }});
        }});
    }

    /**
     * Uses the same length rule as carregarBiblioteca, but without a try, so a parse failure is
     * not caught here.
     */
    static public void carregaFixtures(){
        fixture = new ArrayList<HashMap<String,Object>>();
        String strFixtures = Util.getConfig(filenameFixtureDMX);
        if(strFixtures.length() < 5){
             carregaFixturesDESATIVADO();
             return;
        }
        if(strFixtures.length() > 5){
             fixture = (ArrayList) Util.stringToArrayList(strFixtures);
        }
    }

    static public void carregaFixturesDESATIVADO(){
        fixture = new ArrayList<HashMap<String,Object>>();
        fixture.add(new HashMap<String,Object>(){{ put("nome","Palco 1"); put("canalInicial","9"); put("fixture","0"); }});
        fixture.add(new HashMap<String,Object>(){{ put("nome","Palco 2"); put("canalInicial","1"); put("fixture","0"); }});
        fixture.add(new HashMap<String,Object>(){{ put("nome","Moving E"); put("canalInicial","20"); put("fixture","1"); }});
        fixture.add(new HashMap<String,Object>(){{ put("nome","Moving D"); put("canalInicial","40"); put("fixture","1"); }});
        // A comma-separated canalInicial groups two movers, so setXY writes to both start channels
        // at once.
        fixture.add(new HashMap<String,Object>(){{ put("nome","Moving ED"); put("canalInicial","20,40"); put("fixture","1"); }});
        fixture.add(new HashMap<String,Object>(){{ put("nome","Palco 1,2"); put("canalInicial","1,9"); put("fixture","0"); }});
    }

    /**
     * Assigns the reference, so later writes to valordmx appear in valordmxEnviar until valordmx
     * is replaced by carregarValorDMX or selecionarCena.
     */
    static public void updateMaster(){
        valordmxEnviar = valordmx;
    }

    static public ArrayList<HashMap<String,Object>> carregarCenas(){
        cenas = new ArrayList<HashMap<String, Object>>();
        String cenasString = Util.getConfig(filenameCenasDMX);
        // Strings of 3 characters or fewer leave the scene list empty.
        if(cenasString.length() > 3){
            cenas = Util.stringToCenas(cenasString);
        }
        return cenas;
    }

    static public void carregarValorDMX(){
        String string = Util.getConfig(filenameValorDMX);
        valordmx = Util.stringToDmx(string);
    }

    static public void carregarIndexCenaSelecionada(){
        String index = Util.getConfig("indexCenaSelecionada");
        // An empty string keeps the current index; any other text goes to Integer.parseInt, which
        // throws if it is not a number.
        if(!index.equals("")){
            indexCenaSelecionada = Integer.parseInt(index);
        }
    }

    static public boolean montarEnviarUDPTempo(){
        return montarEnviarUDPTempo(-1);
    }
    /**
     * The scene copy runs before the time check, so even calls that send nothing update the
     * selected scene. Example: with tempoUDP at 1000, a call at 1080 returns false, and a call at
     * 1101 sends and sets tempoUDP to 1101.
     */
    static public boolean montarEnviarUDPTempo(int indexInicial){
        if(indexCenaSelecionada > -1 && indexCenaSelecionada < cenas.size()){
            // Stores the array itself, so the selected scene then shares the live level array.
            cenas.get(indexCenaSelecionada).put("valordmx",valordmx);
        }
        long tempoAtual = new Date().getTime();
        if((tempoUDP+100) < tempoAtual){
            tempoUDP = tempoAtual;
            return DMX.montarEnviarUDP(indexInicial);
        }
        return false;
    }


    static public void selecionarCena(int index){
        indexCenaSelecionada = index;
        // valordmx becomes the scene's own array, so later edits change the scene's stored levels
        // directly.
        valordmx = (Integer[]) cenas.get(index).get("valordmx");
        montarEnviarUDP();
    }

    static public boolean montarEnviarUDP(){
        return montarEnviarUDP(-1);
    }

    /**
     * Without a start index, builds one frame from the lowest set channel to the highest, leaving
     * null gaps as empty fields. With a start index, it sends from that channel up to the first
     * null.
     */
    static private boolean montarEnviarUDP(int indexInicial){
        String req = "";
        updateMaster();
        int indexMax;
        int indexMin;
        if(indexInicial > -1){
            // Example: start 20 with slots 20 to 22 holding 10, 0 and 255 and slot 23 null gives
            // "20,10,0,255,".
            req += indexInicial+",";
            indexMin = indexInicial;
            for (int i = indexMin; i < valordmxEnviar.length; i++) {
                if (valordmxEnviar[i] != null) {
                    req += valordmxEnviar[i]+",";
                }
                else {
                    break;
                }
            }
            udp(req);
            return true;
        }
        indexMax = -1;
        indexMin = 513;
        // Finds the first and last non-null channels, starting at 1.
        for (int i = 1; i < valordmxEnviar.length; i++) {
            if (valordmxEnviar[i] != null) {
                if(i < indexMin){ indexMin = i; }
                if(i > indexMax){ indexMax = i; }
            }
        }
        // Example: with only slot 1 at 5 and slot 3 at 7, the text is "1,5,,7,". If every slot is
        // null, indexMin stays 513, the loop does not run, and "513," is sent.
        req = indexMin+",";
        for (int i = indexMin; i < indexMax+1; i++) {
            if (valordmxEnviar[i] != null) {
                req += valordmxEnviar[i]+",";
            }
            else {
                req += ",";
            }
        }
         udp(req);
        return true;
    }

    /**
     * Creates a new UDPClient for each message.
     */
    static public void udp(String req){
        if(!bEnviar || req.equals("")){
            return;
        }
        UDPClient udpClient = new UDPClient();
        udpClient.sendMessage(req);
    }


    static public int getMaster(){
        return 255;
    }

    /**
     * Logs every slot in order, null ones included, as a single comma-separated line.
     */
    static public void printDMX(Integer[] valores){
        String x = "";
        x += "\nvalordmx >>>>>>>>>>>> \n";
        for(int i = 0; i< valores.length; i++){
            x += valores[i];
            x += ",";
        }
        x += " "+"<<<<<<<<<<"+"\n";
        Log.e("TESTE printDMX",x);
    }

    /**
     * Persists levels, scenes, the selected channel and the selected scene; fixtures are written
     * by the Fixture activity instead.
     */
    static public void salvar(){
        salvarValorDMX();
        salvarCenas();
        salvarCanalSelecionado();
        salvarIndexCenaSelecionada();
    }
    /**
     * Reloads the same state that salvar writes, apart from canalSelecionado; libraries and
     * fixtures are not reloaded here.
     */
    static public void carregar(){
        carregarValorDMX();
        carregarCenas();
        carregarIndexCenaSelecionada();
    }

    static public void salvarValorDMX(){
        String string = Util.dmxToString(valordmx);
        Util.setConfig(filenameValorDMX,string);
    }

    static public void salvarCenas(){
        String string = Util.cenasToString(cenas);
        Util.setConfig(filenameCenasDMX,string);
    }

    static public void salvarCanalSelecionado(){
        Util.setConfig("canalSelecionado",canalSelecionado);
    }

    static public void salvarIndexCenaSelecionada(){
        Util.setConfig("indexCenaSelecionada",String.valueOf(indexCenaSelecionada));
    }

    /**
     * Returns the new scene's index, which is the last position in the list.
     */
    static public int addCena(String string){
        cenas.add( Util.stringToCena(string) );
        return cenas.size()-1;

    }

    static public void editarCena(int position,String nome){
        cenas.get(position).put("nome",nome);
    }

    /**
     * Rebuilds the list without the given position; an out-of-range position removes nothing.
     * The selected scene stays selected when an earlier one goes, and none is when it goes itself.
     */
    static public void deletarCena(int position){
        ArrayList<HashMap<String,Object>> novoDados = new ArrayList<HashMap<String, Object>>();
        for(int i = 0; i < cenas.size(); i++){
            if(i != position){
                novoDados.add(cenas.get(i));
            }
        }
        // Example: with scene 3 selected, deleting 1 selects 2, deleting 3 selects none, and
        // deleting 5 changes nothing.
        if(novoDados.size() < cenas.size() && position <= indexCenaSelecionada){
            indexCenaSelecionada = position == indexCenaSelecionada ? -1 : indexCenaSelecionada - 1;
        }
        cenas = novoDados;
    }

    static public int getNCenas(){
        return cenas.size();
    }

    /**
     * Posts the file name and value as form fields. On success the JSON reply's msg is shown as a
     * toast; on failure the status code and body are shown.
     */
    static public void setDMX(String arquivo,String valor){

        HashMap<String, String> post = new HashMap<String,String>(){{
            put("metodo","setDMX");
            put("PK_dmx","");
            put("conta","YOUR_ACCOUNT_ID");
            put("arquivo",arquivo);
            put("valor",valor); }};

        AsyncHttpResponseHandler callback = new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody){
                HashMap<String, Object> json = Util.convertJsonObject(Util.byteToString(responseBody));
                Toast.makeText(Util.context,json.get("msg").toString(),Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(Util.context,"statusCode "+statusCode+" "+Util.byteToString(responseBody),Toast.LENGTH_LONG).show();
            }
        };

        // The system property is read on every call, so it can be changed at runtime without
        // touching urlPainel.
        Util.postData(System.getProperty("tudodmx.painel", urlPainel),post,callback);

    }

    /**
     * Sends the same request shape as setDMX without a value, and leaves the reply to the caller's
     * callback.
     */
    static public void getDMX(String arquivo,AsyncHttpResponseHandler callback){
        HashMap<String, String> post = new HashMap<String,String>(){{
            put("metodo","getDMX");
            put("conta","YOUR_ACCOUNT_ID");
            put("arquivo",arquivo); }};
        Util.postData(System.getProperty("tudodmx.painel", urlPainel),post,callback);
    }

    /**
     * Offset from the start channel of the channel flagged funcao ("pan", "tilt") in the library of
     * the fixture whose canalInicial is valor; -1 when there is none.
     */
    static int getDeslocamento(String funcao, String valor){
        for(int i = 0; i < fixture.size(); i++){
            // Compares the whole valor string, so "20,40" matches only the grouped entry and not
            // the one whose start channel is 20; the first matching fixture wins.
            if(valor.equals(String.valueOf(fixture.get(i).get("canalInicial")))){
                ArrayList<HashMap<String,Object>> canais = (ArrayList<HashMap<String,Object>>) bibliotecas.get(Util.parseInt(fixture.get(i).get("fixture").toString())).get("canaisFixture");
                for(int j = 0; j < canais.size(); j++){
                    if("1".equals(canais.get(j).get(funcao))){
                        // Example: valor "20" with the default fixtures finds Moving E, library 1,
                        // and pan on ch 1, which gives offset 0.
                        return Util.parseInt(canais.get(j).get("ch").toString()) - 1;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Puts pan and tilt on the pan and tilt channels of the selected fixture, for each of its start
     * channels in valor, and sends them.
     */
    static public void setXY(int pan,int tilt,String valor){
        int deslocamentoPan = getDeslocamento("pan", valor);
        int deslocamentoTilt = getDeslocamento("tilt", valor);
        // Nothing is written or sent unless both channels are found.
        if(deslocamentoPan < 0 || deslocamentoTilt < 0){
            return;
        }
        String[] valores = valor.split(",");
        for(int i = 0; i < valores.length; i++){
            // Example: valor "20,40" with pan offset 0 and tilt offset 1 writes slots 20, 21, 40
            // and 41.
            valordmx[Integer.parseInt(valores[i]) + deslocamentoPan] = pan;
            valordmx[Integer.parseInt(valores[i]) + deslocamentoTilt] = tilt;
        }
        // As a slider does: one group sends from its first channel, several send a full frame.
        if(valores.length > 1){
            montarEnviarUDPTempo();
        } else {
            // Example: valor "20" with offsets 0 and 1 sends from channel 20 up to the first unset
            // slot.
            montarEnviarUDPTempo(Integer.parseInt(valor) + Math.min(deslocamentoPan, deslocamentoTilt));
        }
    }

    /**
     * The pan and tilt levels now held for the first start channel in valor; null where unset.
     */
    static public HashMap<String,Integer> getXY(String valor){
        String[] valores = valor.split(",");

        // Both levels stay 0 when the fixture or either channel cannot be found.
        HashMap<String,Integer> retorno = new HashMap<String, Integer>(){{
           put("pan",0);
           put("tilt",0);
        }};

        int deslocamentoPan = getDeslocamento("pan", valor);
        int deslocamentoTilt = getDeslocamento("tilt", valor);
        if(deslocamentoPan > -1 && deslocamentoTilt > -1){
            retorno.put("pan", valordmx[Integer.parseInt(valores[0]) + deslocamentoPan]);
            retorno.put("tilt", valordmx[Integer.parseInt(valores[0]) + deslocamentoTilt]);
        }

        return retorno;
    }
}
