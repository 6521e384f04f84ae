package com.misarex.cheaper.common.Bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索历史，以 JSON 存在缓存 "SEARCH_HISTORY" 下
 */
public class SearchHistoryBean {

    /**
     * JSON 里没有时保持这个空列表
     */
    public List<String> search = new ArrayList<String>();
}
