/*
 * Completed-order list: reuses ItemFragment2 entirely and only sends status "2" instead of "1".
 */
package com.misarex.cheaper.view.mine;

//已完成订单列表：与待收货列表相同，只是订单状态不同
public class ItemFragment3 extends ItemFragment2 {

    public static ItemFragment3 intstance(int status)
    {
        return new ItemFragment3();
    }

    @Override
    protected String status()
    {
        return "2";
    }
}
