package br.fgv.fgv.util;

import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import br.fgv.fgv.activity.enumerated.ProductType;
import br.fgv.fgv.model.Product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** JSONHelper reading the two envelopes (refinarPesquisa is read from real answers in FGVServiceRulesTest). */
@RunWith(RobolectricTestRunner.class)
public class JSONHelperRulesTest {

    @Test
    public void listEnvelope() {
        JsonElement list = json("{'Sucesso':true,'data':[{'id':'101','type':2,'subtype':11},"
                + "{'id':'201','type':1,'subtype':1}]}");
        List<Product> products = JSONHelper.getProductList(list.getAsJsonObject());
        assertEquals(2, products.size());
        assertEquals(ProductType.APPLICATION, products.get(1).getType());

        assertTrue(JSONHelper.getProductList(json("{'Sucesso':true}").getAsJsonObject()).isEmpty());
    }

    @Test
    public void messageEnvelopeAndPackageMap() {
        JsonElement details = json("[{'Sucesso':true,'mensagem':[{'id':'104','type':2,'subtype':14},{'id':'201','type':1}]}]");
        assertEquals("201", JSONHelper.getProductList(details).get(1).getId());
        assertEquals("104", JSONHelper.getProduct(details).getId());
        assertNull(JSONHelper.getProduct(json("[{'Sucesso':true,'mensagem':[]}]")));

        List<Pair<String, String>> packages = JSONHelper.getPackageMap(
                json("[{'Sucesso':true,'mensagem':[{'IdObjeto':201,'UrlAcessoStr':'br.example.catalogo.calculadora'}]}]"));
        assertEquals(1, packages.size());
        assertEquals("201", packages.get(0).first);
        assertEquals("br.example.catalogo.calculadora", packages.get(0).second);
        assertTrue(JSONHelper.getPackageMap(json("[{'Sucesso':true,'mensagem':'erro'}]")).isEmpty());
    }

    private static JsonElement json(String text) {
        return new Gson().fromJson(text.replace('\'', '"'), JsonElement.class);
    }
}
