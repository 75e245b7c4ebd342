package br.fgv.fgv.model;

import android.os.Parcel;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import br.fgv.fgv.activity.enumerated.ProductType;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A product read from the server's JSON and carried through a Parcel (intents, saved state). */
@RunWith(RobolectricTestRunner.class)
public class ProductRulesTest {

    @Test
    public void gsonAndParcelRoundTrip() {
        String json = "{'id':'104','type':2,'subtype':14,'name':'Revista','publicationDate':'2024-05-10',"
                + "'categoryList':[{'name':'Adm'}],'authorList':[{'name':'Ana'}],'imageList':[{'url':'/i.png'}],"
                + "'sectionList':[{'id':1,'title':'Artigos','articleList':[{'id':2,'title':'Art','fileName':'artigo-2.pdf',"
                + "'authorList':[{'name':'Bia'}]}]}],'available':true}";
        Product product = new Gson().fromJson(json.replace('\'', '"'), Product.class);
        assertEquals(ProductType.PUBLICATION, product.getType());
        assertNull(product.isNew());
        assertEquals("10/05/2024", product.getPublicationDateFormatted());

        Product copy = parcel(product);
        assertEquals(ProductType.PUBLICATION, copy.getType());
        assertNull(copy.isNew());
        assertEquals("Ana", copy.getAuthorList().get(0).getName());
        assertEquals("/i.png", copy.getImageList().get(0).getUrl());
        Article article = copy.getSectionList().get(0).getArticleList().get(0);
        assertEquals("artigo-2.pdf", article.getFileName());
        assertEquals("Bia", article.getAuthorList().get(0).getName());
        assertTrue(copy.isAvailable());

        product.setIsNew(false);
        product.setIdDownload(7L);
        product.setVersionInstalledApp("1.2");
        copy = parcel(product);
        assertEquals(Boolean.FALSE, copy.isNew());
        assertEquals(7L, copy.getIdDownload());
        assertEquals("1.2", copy.getVersionInstalledApp());
    }

    private static Product parcel(Product product) {
        Parcel parcel = Parcel.obtain();
        try {
            product.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return Product.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }
}
