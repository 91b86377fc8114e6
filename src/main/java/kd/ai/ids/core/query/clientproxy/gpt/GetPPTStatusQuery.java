/*
 * Single-field parameter bean that names a PPT generation request by the download request id also
 * set on CreatePPTQuery.
 */
package kd.ai.ids.core.query.clientproxy.gpt;

/**
 * 查询 PPT 生成状态的参数
 */
public class GetPPTStatusQuery {

    private String downloadRequestId;

    public GetPPTStatusQuery() {
    }

    public String getDownloadRequestId() {
        return downloadRequestId;
    }

    public void setDownloadRequestId(String downloadRequestId) {
        this.downloadRequestId = downloadRequestId;
    }
}
