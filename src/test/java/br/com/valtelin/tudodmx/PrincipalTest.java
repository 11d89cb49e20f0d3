package br.com.valtelin.tudodmx;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrincipalTest {

    @Test
    public void iniciaComFixturesPadraoEBotoes() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("br.com.valtelin.tudodmx");
        Principal p = (Principal) Robolectric.buildActivity(Principal.class, intent).setup().get();
        LinearLayout fixture = p.findViewById(R.id.fixture);
        List<String> nomes = new ArrayList<>();
        for (int i = 0; i < fixture.getChildCount(); i++) {
            nomes.add(((TextView) fixture.getChildAt(i).findViewById(R.id.nomeCanal)).getText().toString());
        }
        assertEquals("[Palco 1, Palco 2, Moving E, Moving D, Moving ED, Palco 1,2, Ligar, Desligar, Teto 1, Teto 2, Teto 3, Teto 4, Teto 5]", nomes.toString());
    }
}
