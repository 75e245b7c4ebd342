package br.fgv.fgv.activity.event;

import br.fgv.fgv.model.Product;

/**
 * Posted with a product whose newer version is known.
 */
public class OnNewVersionApp {

    private Product mProduct;

    public OnNewVersionApp(Product product) {
        mProduct = product;
    }

    public Product getProduct() {
        return mProduct;
    }
}
